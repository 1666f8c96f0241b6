/*
 * Inflates the practice_pet layout directly into this FrameLayout and exposes the PetView found in
 * it. setPet fills both that PetView and the level badge from the same pet, and setShowProfile
 * switches profile display on that PetView.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Pet;

public class PracticePetView extends FrameLayout {
	
	public PetView petView;

	public PracticePetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PracticePetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PracticePetView(Context context) {
		super(context);
		init();
	}
	
	protected void init() {
		LayoutInflater li = LayoutInflater.from(getContext());
		// Attaching to this view makes the inflated children its own, so findViewById can find
		// them.
		li.inflate(R.layout.practice_pet, this, true);
		petView = (PetView) findViewById(R.id.petView);
	}
	
	public void setPet(Pet pet) {
		petView.setPet(pet);
		
		LevelBadgeView levelBadge = (LevelBadgeView) findViewById(R.id.levelBadge);
		levelBadge.setLevel(pet.level);
	}
	
	public void setShowProfile(boolean show) {
		PetView pv = (PetView)findViewById(R.id.petView);
		pv.setShowsProfile(show);
	}
}
