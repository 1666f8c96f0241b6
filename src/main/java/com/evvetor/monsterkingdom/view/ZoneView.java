/*
 * Draws one zone's card: its name, colours, image and lowest task level, a lock overlay with the
 * requirement text, and the breeds of the zone's pet family. setZone must run first, because
 * setTrainerZone and setOwnedBreedIds both read the stored zone. setOwnedBreedIds puts owned
 * family breeds in the first image slots in colour, then fills the following slots with unowned
 * ones drawn as silhouettes.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Breed;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.TrainerZone;
import com.evvetor.monsterkingdom.models.Zone;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.util.ZLog;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.RoundedHeaderView;
import com.evvetor.views.RoundedRelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Zone views are objects that display zone information to the user.
 *
 */
public class ZoneView extends FrameLayout {

	private Zone zone;
	private boolean locked;
	
	private TrainerZone trainerZone;
	
	public ZoneView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public ZoneView(Context context) {
		super(context);
		init();
	}

	public ZoneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * A failed inflate is logged and swallowed, so later findViewById calls in the setters may
	 * then find no views.
	 */
	private void init() {	
		try {
			LayoutInflater.from(getContext()).inflate(R.layout.zone_view, this, true);
		} catch(Exception e) {
			ZLog.e(this, "Broken in ZoneView");
			e.printStackTrace();
		}
	}
	
	/**
	 * @return The zone that this object represents
	 * 
	 */
	public Zone getZone() {
		return zone;
	}
	
	/**
	 * Set the zone
	 * @param zone the zone to represent
	 */
	public void setZone(Zone zone) {
		this.zone = zone;
		
		AutoResizeTextView zoneName = (AutoResizeTextView) findViewById(R.id.zoneName);
		zoneName.setText(zone.name);
		zoneName.setMinTextSize(10.0f);
		zoneName.setVisibility(android.view.View.VISIBLE);
	
		//header stuff
		RoundedHeaderView header = (RoundedHeaderView) findViewById(R.id.nameHeader);
		header.setFillColor(zone.getHeaderColor());
		
		//Image view
		ImageView imageView = (ImageView) findViewById(R.id.zoneImage);
		imageView.setImageDrawable(zone.getImage(this.getContext()));
		
		// Background
		RoundedRelativeLayout zoneBackground = (RoundedRelativeLayout) findViewById(R.id.zoneBackground);
		zoneBackground.setFillColor(zone.getBackgroundColor());
		
		// Level indicator
		LevelBadgeView levelBadge = (LevelBadgeView) findViewById(R.id.levelBadge);
		levelBadge.showLevel = true;
		levelBadge.setLevel( zone.getLowestTaskLevel(this.getContext()));
		
		ViewGroup monstersCaptured = (ViewGroup) findViewById(R.id.petsLayout);
		
		TextView monstersFoundText = (TextView) findViewById(R.id.monstersFoundText);
		
		monstersFoundText.setTextColor(Color.WHITE);
		monstersFoundText.setShadowLayer(4, 1, 1, Color.BLACK);
			
		// A null or empty pet family hides both the caption and the pet images for this card.
		if(zone.complete_pet_breed == null || zone.complete_pet_breed.equals("")){
			monstersFoundText.setVisibility(View.INVISIBLE);
			monstersCaptured.setVisibility(View.INVISIBLE);
		}else{
			monstersFoundText.setVisibility(View.VISIBLE);
			monstersCaptured.setVisibility(View.VISIBLE);
		}
			
	}
	
	/**
	 * Set the trainer zone, update the lock state and show what is required to unlock the zone
	 */
	public void setTrainerZone(TrainerZone tz) {
		trainerZone = tz;
		// The lock state comes from the zone and the current user trainer, not from the
		// TrainerZone passed in.
		setLocked(zone.isLocked(GameService.getUserTrainer()));
		
		// A positive required_zone_id means another zone gates this one, and the text names that
		// zone by looking it up.
		if (zone.required_zone_id > 0) {
			TextView lockedText = (TextView) this.findViewById(R.id.lockedText);
			lockedText.setTypeface(BaseActivity.typewriter);
			lockedText.setShadowLayer(2, 2, 2, Color.BLACK);
			
			Zone zone_req = Model.find(this.getContext(),Zone.class, zone.required_zone_id);
			
			
			// With a positive required_rank the text also asks for that many arena points, for
			// example "Complete X and have 50 arena points or more to unlock!".
			if (zone.required_rank > 0) {
				lockedText.setText(String.format("Complete %s and have %d arena points or more to unlock!", zone_req.name, zone.required_rank) );
			} else {
				lockedText.setText(String.format("Complete %s to unlock!", zone_req.name));
			}
		} 
	}
	
	/**
	 * 
	 * Display the trainer's progress towards the completing the zone.
	 * 
	 * @param breed_ids the trainer's set of breed ids.  This is used
	 * to iterate over the trainer's progress towards completing the zone.
	 */
	public void setOwnedBreedIds(Set<Integer> breed_ids) {
		// Slots are named petImage1 to petImage4; imageRef is the next free slot and is shared by
		// the owned and unowned passes.
		int imageRef = 1;
		
		Set<Integer> unownedBreeds = new HashSet<Integer>();
		ArrayList<Breed> breeds = Model.allContent(this.getContext(), Breed.class);
		
		// Owned breeds are placed as they are met; unowned ones are collected first so they fill
		// the slots after all owned ones. For example, with three family breeds and one owned,
		// slot 1 is in colour and slots 2 and 3 are silhouettes.
		for(Breed tmpBreed : breeds) {	
			if(tmpBreed.family.equals(zone.complete_pet_breed)) {
				if(breed_ids.contains(tmpBreed.id)) {
					//We have the owned breed, set + increment
					ImageView imageView = (ImageView) ZUtils.findViewByString(ZoneView.this, String.format("petImage%d", imageRef));
					Drawable dr = ZUtils.getDrawableByName(this.getContext(), String.format("pet_%d_1", tmpBreed.id));
					imageView.setImageDrawable(dr);
					imageRef++;
				} else{
					//We don't have this breed. add it to a set.
					unownedBreeds.add(tmpBreed.id);
				}
			}
		}
		//Clear any earlier color filters
		for (int i = 1; i <= 4; i++) {
			ImageView imageView = (ImageView) ZUtils.findViewByString(ZoneView.this, String.format("petImage%d", i));		
			imageView.clearColorFilter();
		}
		
		// A colour matrix with zeroed red, green and blue rows, so unowned pets draw as dark
		// shapes that keep their alpha outline.
		ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(
				new float[] {
						0,0,0,0,0,
						0,0,0,0,0,
						0,0,0,0,0,
						0,0,0,1,-0.1f});
		
		// The unowned set is a HashSet, so the order of these silhouettes across slots is not
		// fixed.
		for(Integer breed_id : unownedBreeds) {
				//Now fill the remaining slots with the unowned pets
				ImageView imageView = (ImageView) ZUtils.findViewByString(ZoneView.this, String.format("petImage%d", imageRef));
				Drawable dr = ZUtils.getDrawableByName(this.getContext(), String.format("pet_%d_1", breed_id));
				imageView.setImageDrawable(dr);
				imageView.setColorFilter(grayFilter);
				imageRef++;
		}
	}
	
	/**
	 * The overlay is set to INVISIBLE rather than GONE, so the card's layout does not change.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
		
		RelativeLayout lockOverlay = (RelativeLayout) findViewById(R.id.lockOverlay);
		if(locked) {
			lockOverlay.setVisibility(View.VISIBLE);
		} else {
			lockOverlay.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean isLocked() {
		return locked;
	}
}
