/*
 * Overlay that lets the player choose a battle pet by tapping one of a row of PetViews built from
 * a MultiPetBattle. Pets that are available, or the current one, are tappable; the rest are drawn
 * dimmed with a damage frame. The first tap animates the choice, then after a short delay removes
 * the picker from its parent and reports the pet to the BattlePetPickerDelegate, usually the
 * BattleActivity. While attached, a Handler loop drains a progress bar over timerDelay
 * milliseconds and shows a hurry message near the end; detaching stops the loop.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evvetor.monsterkingdom.BattleActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.pokebattleengine.BattlePet;
import com.evvetor.pokebattleengine.MultiPetBattle;
import com.evvetor.util.ZLog;
import com.evvetor.views.AutoResizeTextView;

/**
 * View for selecting a pet.
 *
 */
public class BattlePetPicker extends FrameLayout {

	public static final String TAG = "BattlePetPicker";

	/**
	 * The progress bar's range; a full bar means no time has passed.
	 */
	public static final int PROGRESS_MAX = 1000;
	
	//the delegate to receive messages from these pets
	protected BattlePetPickerDelegate delegate;

	protected AutoResizeTextView titleText;
	protected ProgressBar progressBar;
	/**
	 * Length of the countdown in milliseconds; 0 or less means no timer and a hidden progress bar.
	 */
	public int timerDelay;
	/**
	 * Milliseconds counted by the timer since the last attach.
	 */
	public int passedTime;
	/**
	 * Set in onAttachedToWindow and cleared once the hurry text has been shown, so it appears at
	 * most once per attach.
	 */
	public boolean showHurryHint;
	protected final Handler handler = new Handler();
	/**
	 * Kept so onDetachedFromWindow can cancel the repeating tick.
	 */
	protected Runnable timer;
	
	protected void init(Context context, AttributeSet attrs, int defStyle) {
		LayoutInflater.from(context).inflate(R.layout.battle_pet_picker, this, true);
		// Default countdown of 15 seconds; the factory methods overwrite it.
		timerDelay = 15000;
		passedTime = 0;
		progressBar = (ProgressBar)findViewById(R.id.progressBar); 
		progressBar.setMax(PROGRESS_MAX);
		titleText = (AutoResizeTextView)findViewById(R.id.pickerText);
	}

	public BattlePetPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public BattlePetPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public BattlePetPicker(Context context) {
		super(context);
		init(context, null, 0);
	}
	
	/**
	 * static pet picker for a swapper; runs without a timer
	 * @param activity
	 * @param timerDelay
	 * @return
	 */
	public static BattlePetPicker swapperFromBattle(BattleActivity activity, int timerDelay) {
		BattlePetPicker picker = new BattlePetPicker(activity);
		picker.delegate = activity;
		// A zero delay makes onAttachedToWindow hide the progress bar and start no timer.
		picker.timerDelay = 0;
		MultiPetBattle battle = activity.battle;
		picker.reloadFromBattle(battle);

		return picker;
	}
	
	/**
	 * Return a pet picker for an active trainer, or null if there was only one choice
	 * @param activity
	 * @param timerDelay
	 * @return
	 */
	public static BattlePetPicker pickerForPets(BattleActivity activity, int timerDelay) {
		// Expects at least one available pet; with exactly one, that pet goes straight to the
		// delegate and the caller gets null instead of a picker.
		BattlePetPicker picker = new BattlePetPicker(activity);
		picker.delegate = activity;
		picker.timerDelay = timerDelay;
		MultiPetBattle battle = activity.battle;
		if (battle.availablePets.size() > 1) {
			picker.reloadFromBattle(battle);
		} else {
			// there was only one choice
			if (picker.delegate != null) {
				picker.delegate.pickerPickedPet(picker, Model.load(Pet.class, battle.availablePets.get(0).petId));
			}
			picker = null;
		}
		
		return picker;
	}
	
	/**
	 * Removing the view from its parent detaches it, which also cancels the timer in
	 * onDetachedFromWindow.
	 */
	protected void pickPlayerPet(Pet pet) {
		ViewGroup v = (ViewGroup) getParent();
		if (v != null) v.removeView(BattlePetPicker.this);
		if (delegate != null) {
			delegate.pickerPickedPet(BattlePetPicker.this, pet);
		} else {
			ZLog.e(this, String.format("Pet picker had a null delegate"));
		}
	}
	
	/**
	 * Display the battle's pets
	 * also sets up the click listeners
	 * @param battle
	 */
	public void reloadFromBattle(MultiPetBattle battle) {
		// Builds a PetView for each pet in battle.pets and adds it to the row.
		ViewGroup layout = (ViewGroup) findViewById(R.id.petLayout);
		
		// A one-element array so the listeners can share a flag they can change; only the first
		// tap on any pet counts.
		final boolean[] anyPicked = { false };
				
		//make it impossible to click anything but the pet buttons
		findViewById(R.id.background).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		for (BattlePet battlePet : battle.pets) {
			final Pet p = Model.load(Pet.class, battlePet.petId);

			final PetView petView = new PetView(getContext(), null);
			petView.setPet(p);
			
			//only available pets and the current pet can be picked
			if (battle.availablePets.contains(battlePet) || battle.currentPet == battlePet) {
				petView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						//probably wouldn't ever be a null delegate
						if (delegate != null && !anyPicked[0]) {
							anyPicked[0] = true;
							PetView petView = (PetView)v;
							ZLog.e(this, "Picked " + petView.pet.name);
							petView.setFrameName("atk");
							titleText.setText(String.format("Go %s!", petView.pet.name));
							// This Handler is separate from the timer's, so detaching the picker
							// does not cancel this pending pick.
							final Handler handler = new Handler();
							// The 750 ms delay lets the "atk" frame, the title and the 500 ms fade
							// of the other pets show before the picker goes away.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									pickPlayerPet(petView.pet);
								}
							}, 750);
							
							final AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
							fade.setDuration(500);
							fade.setFillAfter(true);
							//fade out the other pets
							for (int i = 0; i < layout.getChildCount(); i++) {
								View picked = layout.getChildAt(i);
								if (picked != v) {
									picked.startAnimation(fade);
								}
							}
						}
					}
				});

				
			} else {
				//it was not clickable
				petView.setClickable(false);
				petView.setFrameName("dmg");
				// A 0.5 to 0.5 animation held with fillAfter keeps the disabled pet at half
				// opacity.
				final AlphaAnimation fade = new AlphaAnimation(0.5f, 0.5f);
				fade.setDuration(1);
				fade.setFillAfter(true);
				petView.startAnimation(fade);
			}
			
			
			// Width 0 with weight 1 gives each pet an equal share of the row.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.weight = 1.0f;
			petView.setLayoutParams(lp);
			layout.addView(petView);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The countdown restarts from a full bar on every attach.
		passedTime = 0;
		progressBar.setProgress(0);
		
		if (timerDelay > 0) {
			//update pet timers
			handler.postDelayed(timer = new Runnable() {
				@Override
				public void run() {
					// Each tick adds 150 ms; with timerDelay 15000, after 3000 ms the bar is at
					// 1000 * (1 - 0.2) = 800.
					passedTime = passedTime + 150;
					progressBar.setProgress((int) (PROGRESS_MAX * (1.0f - ((float)passedTime/(float)timerDelay))));
					// Below 300 means over 70% of the time has passed, which is 10500 ms for a
					// 15000 ms delay.
					if (progressBar.getProgress() < 300 && showHurryHint) {
						showHurryHint = false;
						titleText.setText("Hurry! Time's almost up!");
					}
					// The tick reschedules itself until it is removed on detach; ProgressBar keeps
					// the value from going below 0 once time runs out.
					handler.postDelayed(this, 150);
				}
			}, 150);
			
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		
		// Set after the tick is posted; the first tick runs 150 ms later, so it already sees this
		// value. The hint is shown only for delays longer than 5 seconds.
		showHurryHint = timerDelay > 5000;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Detaching cancels the tick, and the next attach starts the countdown over.
		handler.removeCallbacks(timer); // attaching again starts it over
		super.onDetachedFromWindow();
	}
	
	public interface BattlePetPickerDelegate {
		public void pickerPickedPet(BattlePetPicker picker, Pet pet);
	}

}
