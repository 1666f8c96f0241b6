/*
 * Shows one Pet's picture, name, level badge and XP bar, and redraws whenever that pet notifies
 * its observers. setPet moves the observer registration from the old pet to the new one and
 * refreshes at once. Detaching from the window drops the registration.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.views.RoundedProgressBar;

import java.util.Observable;
import java.util.Observer;

public class ZoneLauncherPet extends FrameLayout implements Observer {

	public static final String TAG = "ZoneLauncherPet";

	private Pet pet;
	
	public ZoneLauncherPet(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public ZoneLauncherPet(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ZoneLauncherPet(Context context) {
		super(context);
		init();
	}
	
	protected void init(){
	    LayoutInflater inflater = LayoutInflater.from(getContext());
	    inflater.inflate(R.layout.zone_launcher_pet, this, true);
	}
	
	public static ZoneLauncherPet viewForPet(Context context, Pet pet){
		ZoneLauncherPet launcherPet = new ZoneLauncherPet(context);
		launcherPet.setPet(pet);
		return launcherPet;
	}
	
	/**
	 * The old pet is unregistered first so that a replaced pet no longer triggers updates here.
	 * Passing null hides the contents.
	 */
	public void setPet(Pet pet){
		if(this.pet != null)
			this.pet.deleteObserver(this);
		this.pet = pet;
		if(pet != null)
			pet.addObserver(this);

		update();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
	   super.onDetachedFromWindow();
	   
	   if(pet != null)
		   pet.deleteObserver(this);
	}
	
	public Pet getPet(){
		return pet;
	}
	
	private void update(){
		PetView petView = (PetView)findViewById(R.id.petView);
		TextView petName = (TextView)findViewById(R.id.petName);
		LevelBadgeView levelBadge = (LevelBadgeView)findViewById(R.id.levelBadge);
		RoundedProgressBar xpProgress = (RoundedProgressBar)findViewById(R.id.xpProgress);
		
		// A null pet makes the children INVISIBLE rather than GONE, so the launcher keeps its
		// size.
		if (pet != null) {
			petView.setVisibility(VISIBLE);
			petName.setVisibility(VISIBLE);
			levelBadge.setVisibility(VISIBLE);
			xpProgress.setVisibility(VISIBLE);
			petView.setPet(pet);
			petName.setText(pet.name);
			pet.setXpProgress(xpProgress, null);
			levelBadge.setLevel(pet.level);
		} else {
			petView.setVisibility(INVISIBLE);
			petName.setVisibility(INVISIBLE);
			levelBadge.setVisibility(INVISIBLE);
			xpProgress.setVisibility(INVISIBLE);
		}
		
	}
	

	@Override
	public void update(Observable observable, Object data) {

		// The refresh is posted so it runs on the view's UI thread, whichever thread notified the
		// observers.
		post(new Runnable() {
			@Override
			public void run() {
				update();
			}
		});
	}
}
