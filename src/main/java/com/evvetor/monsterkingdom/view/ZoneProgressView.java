/*
 * Shows a zone's progress and, after the zone is finished, walks the player through a completion
 * sequence. setZone and reload fill the progress bar and label from the zone's TrainerZone, and
 * the info button opens a panel with the owned breeds of the zone's pet family.
 * processZoneCompletionData takes a result map and shows the pet result first, if there is one.
 * Next, a closed pet dialog, or the absence of a pet result, then leads to the completed result.
 * zoneCompletionData carries that map between steps until hide() clears it, and a delegate is told
 * when the overlay is shown or hidden.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvetor.animation.ZAnimationListener;
import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.TasksActivity;
import com.evvetor.monsterkingdom.ZoneLauncherActivity;
import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.models.Breed;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.TrainerZone;
import com.evvetor.monsterkingdom.models.Zone;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.util.ZLog;
import com.evvetor.util.ZUtils;
import com.evvetor.views.RoundedProgressBar;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

/**
 * 
 * The zone info view that shows incremental progress and completion
 *
 */
public class ZoneProgressView extends FrameLayout implements ZDialog.ZDialogDelegate, Serializable {
	
	/**
	 * Must be set through setZone before reload, showMonstersFound, processZoneCompletionData or
	 * hide run, since each of them reads it.
	 */
	protected Zone zone;
	/**
	 * Non-null only while a completion sequence is running; hide() resets it to null, and show()
	 * reads it to decide whether the close button appears.
	 */
	protected HashMap zoneCompletionData;
	/**
	 * Optional; when null, show() and hide() still update this view but notify no one.
	 */
	public ZoneProgressViewDelegate delegate;
	/**
	 * Captured once in init so reload can restore the button's width after it has been shrunk to
	 * zero for a zone without a pet family.
	 */
	protected ViewGroup.LayoutParams infoButtonParams; // the layout's, for a zone with pets
	
	/**
	 * Lets the owner of this view react when the overlay should be brought up or taken down.
	 */
	public interface ZoneProgressViewDelegate {
		public void show();
		public void hide();
	}
	
	public ZoneProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ZoneProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZoneProgressView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * All constructors funnel here, so the layout and its listeners exist before any setter runs.
	 */
	protected void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.zone_progress, this, true);
		
		//consume touches on the background so they don't reach the views behind it
		findViewById(R.id.zoneprogressbg).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		//Set up close button
		ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		//set up info button
		ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);
		infoButtonParams = infoButton.getLayoutParams();
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMonstersFound();
			}
		});
		
		//set up typefaces
		TextView monstersFoundText = (TextView) findViewById(R.id.monstersFoundText);
		monstersFoundText.setTypeface(BaseActivity.markerFelt);
		
		TextView completedLabel = (TextView) findViewById(R.id.completedLabel);
		completedLabel.setTypeface(BaseActivity.typewriter, Typeface.BOLD);
		
		TextView repeatText = (TextView) findViewById(R.id.repeatText);
		repeatText.setTypeface(BaseActivity.typewriter);

		
		//Titles
		TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
		titleLabel.setTypeface(BaseActivity.markerFelt);
		
		//Messages
		TextView messageLabel = (TextView) findViewById(R.id.messageLabel);
		messageLabel.setTypeface(BaseActivity.typewriter);
	}
	
	/**
	 * Set the zone and reload the view
	 * @param zone the zone to set and reload
	 */
	public void setZone(Zone zone) {
		this.zone = zone;
		this.reload();
	}
	
	/**
	 * Reloads the view
	 */
	public void reload() {
		
		ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);
		// A zero-width layout keeps the hidden button from taking up room in the RelativeLayout
		// row.
		if(zone.complete_pet_breed == null) {
			// If this zone doesn't have any pets in it, hide the info button
			RelativeLayout.LayoutParams goneLP = new RelativeLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT);
			infoButton.setLayoutParams(goneLP);
			infoButton.setVisibility(View.INVISIBLE);
		} else {
			infoButton.setLayoutParams(infoButtonParams);
		}
		
		// With no TrainerZone record the player has made no progress here, so the bar is reset to
		// zero.
		TrainerZone trainerZone = TrainerZone.getByZoneId(zone.id);
		
		//set progress and set text
		RoundedProgressBar progressBar = (RoundedProgressBar) findViewById(R.id.progress);
		TextView progressText = (TextView) findViewById(R.id.zoneProgressText);
		
		if(trainerZone == null) {
			progressBar.setPercentage(0);
			ZLog.e(this,"should set 0%");
			progressText.setText(String.format("%s - 0%% complete", zone.name));
		} else {
			// The stored progress is a fraction; for example 0.456 becomes 45.6 and prints as "46%
			// complete" with no decimals.
			String newText = String.format("%s - %2.0f%% complete", zone.name, trainerZone.progress*100);
			
			progressText.setText(newText);
			progressBar.setPercentage((float) trainerZone.progress);
			// The bar's two ends take the zone's base colour and its highlight colour.
			progressBar.setLeftColor(Color.argb(255, zone.red, zone.green, zone.blue));
			progressBar.setRightColor(Color.argb(255, zone.h_red, zone.h_green, zone.h_blue));
		}
		
	}
	
	/**
	 * Show the monstersFound layout
	 */
	public void showMonstersFound() {
		ViewGroup monstersFoundLayout = (ViewGroup) findViewById(R.id.monstersFoundLayout);
		ViewGroup zoneCompleteLayout = (ViewGroup) findViewById(R.id.zoneCompleteLayout);
		
		monstersFoundLayout.setVisibility(View.VISIBLE);
		zoneCompleteLayout.setVisibility(View.INVISIBLE);
		
		// Pet image slots are named petImage1 to petImage4, so numbering starts at 1.
		int imageRef = 1;
		TrainerZone trainer_zone = TrainerZone.getByZoneId(zone.id);
		
		TextView completedLabel = (TextView) findViewById(R.id.completedLabel);
		// Uses "time" for one completion and "times" otherwise; a missing record or zero
		// completions shows the unlock hint instead.
		if(trainer_zone != null && trainer_zone.completion_count > 0) {
			String w = (trainer_zone.completion_count == 1) ? "time" : "times";
			completedLabel.setText(String.format("You have completed this zone %d %s", trainer_zone.completion_count, w));
		} else {
			completedLabel.setText("Finish this zone to unlock a monster!");
		}
		
		
		final int MAX_PETS = 4; //number of pet image slots in the layout
		// Only breeds the trainer owns are shown; each one whose family matches the zone's pet
		// family fills the next slot.
		Set<Integer> owned_breed_ids = GameService.getUserTrainer().getOwnedBreedIds();
		
		for (Integer breed_id : owned_breed_ids) {
			Breed tmpBreed = Model.contentForKey(getContext(), Breed.class, breed_id);
			if (tmpBreed.family.equals(zone.complete_pet_breed)) {
				
				ImageView imageView = (ImageView) ZUtils.findViewByString(monstersFoundLayout, String.format("petImage%d", imageRef));
				Drawable dr = ZUtils.getDrawableByName(getContext(), String.format("pet_%d_1", breed_id));
				imageView.setImageDrawable(dr);
				
				imageRef++;
			}
		}
		// Clears the slots that no owned breed filled, so images from an earlier zone do not
		// linger.
		for (;imageRef <= MAX_PETS; imageRef++) {
			ImageView imageView = (ImageView) ZUtils.findViewByString(monstersFoundLayout, String.format("petImage%d", imageRef));
			imageView.setImageDrawable(null);
		}
		
		// Brings the overlay up only after the panel is filled.
		show();
	}
	
	/**
	 * Show the zone completion layout and configure it from the given completion data.
	 * @param zoneCompletionData
	 */
	@SuppressWarnings("unchecked")
	public void processZoneCompletionData(HashMap zoneCompletionData) {
		ViewGroup monstersFoundLayout = (ViewGroup) findViewById(R.id.monstersFoundLayout);
		ViewGroup zoneCompleteLayout = (ViewGroup) findViewById(R.id.zoneCompleteLayout);
		
		monstersFoundLayout.setVisibility(View.INVISIBLE);
		zoneCompleteLayout.setVisibility(View.VISIBLE);
		
		// Kept so the button listeners and the later completion steps can read the same result
		// map.
		this.zoneCompletionData = zoneCompletionData;
		
		if(this.zoneCompletionData != null) {
			
			RoundedProgressBar progressBar = (RoundedProgressBar) findViewById(R.id.progress);
			TextView progressText = (TextView) findViewById(R.id.zoneProgressText);
			
			// A completion result means the zone is done, so the bar is forced to full instead of
			// reading TrainerZone.
			progressBar.setPercentage(1);
			String newText = String.format("%s - 100%% complete!", zone.name);
			progressText.setText(newText);
			
			configureFromPetResult();
		}
		
		
		
		
	}
	
	/**
	 * Configure the view elements from the pet result in the completion data.
	 */
	@SuppressWarnings("unchecked")
	protected void configureFromPetResult() {
		// Pet step first. With no pet result, the completed step is shown at once, without the
		// fade used after a pet dialog or Next.
		HashMap petResult = (HashMap)zoneCompletionData.get("pet_result");
		if(petResult == null) {
			configureFromCompletedResult();
		} else {
			ZLog.e(this,"yes pet_result");
			boolean foundPet = (Boolean)petResult.get("found_pet");
			Button actionButton = (Button) findViewById(R.id.actionButton);
			actionButton.setVisibility(View.VISIBLE);
			ZLog.e(this,"found pet: "+foundPet);
			
			// When a pet was found, the button opens it; otherwise the button reads NEXT, or DONE
			// when no completed result follows.
			if(foundPet) {
				actionButton.setOnClickListener(didPressNewPet);
			} else {
				String title = "NEXT";
				
				if(!zoneCompletionData.containsKey("completed_result")) {
					title = "DONE";
				}
				actionButton.setBackgroundResource(R.drawable.red_button);
				actionButton.setTypeface(BaseActivity.markerFelt);
				actionButton.setTextColor(Color.WHITE);
				
				actionButton.setText(title);
				actionButton.setOnClickListener(didPressNext);
			}
			
			// Titles
			TextView titleLabel = (TextView) this.findViewById(R.id.titleLabel);
			TextView messageLabel = (TextView) this.findViewById(R.id.messageLabel);
			titleLabel.setText((String)petResult.get("title"));
			messageLabel.setText((String)petResult.get("message"));
		}
	}
	
	/**
	 * Configure the views with the completed_result status
	 */
	@SuppressWarnings("unchecked")
	protected boolean configureFromCompletedResult() {
		// Returns true only when a completed result was shown, which tells the caller to fade it
		// in.
		boolean showDialog = false;
		if(zoneCompletionData != null) {
			Button actionButton = (Button) findViewById(R.id.actionButton);
			ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
			ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);
			
			// Titles
			TextView titleLabel = (TextView) this.findViewById(R.id.titleLabel);
			TextView messageLabel = (TextView) this.findViewById(R.id.messageLabel);
			
			//remove the click handler; a new one is set if a zone was unlocked
			actionButton.setOnClickListener(null);
			
			// The close button comes back here because show() leaves it hidden while completion
			// data is set.
			HashMap zoneCompleted = (HashMap)zoneCompletionData.get("completed_result");
			closeButton.setVisibility(View.VISIBLE);
			infoButton.setVisibility(View.INVISIBLE);
			// With no completed result there is nothing left to show, so the overlay closes and
			// its data is cleared.
			if(zoneCompleted == null) {
				hide();
			} else {
				// The action button is kept only when a new zone was unlocked, and it then acts as
				// a go button that launches that zone.
				boolean unlockedZone = (Boolean)zoneCompleted.get("unlocked_zone");
				actionButton.setVisibility(unlockedZone ? View.VISIBLE : View.INVISIBLE);
				if(unlockedZone) {
					actionButton.setBackgroundResource(R.drawable.zoneselect_letsgo);
					actionButton.setText(null);
					actionButton.setOnClickListener(didPressUnlockedZone);
				}
				
				titleLabel.setText((String)zoneCompleted.get("title"));
				messageLabel.setText((String)zoneCompleted.get("message"));
				
				showDialog = true;
			}
		}
		return showDialog;
	}
	
	/**
	 * Fades in the completion content and plays the reward sound.
	 */
	protected void fadeActionViewIn() {
		Animation fadeIn = new AlphaAnimation(0,1);
		fadeIn.setDuration(750);
		// When a new pet was part of the result, the whole completion layout fades in, which also
		// undoes the fade-out left by didPressNewPet. Otherwise only the message fades in.
		if (zoneCompletionData.get("new_pet") != null) {
			ViewGroup actionView = (ViewGroup) findViewById(R.id.zoneCompleteLayout);
			actionView.startAnimation(fadeIn);
		} else {
			TextView messageLabel = (TextView) findViewById(R.id.messageLabel);
			messageLabel.startAnimation(fadeIn);
		}
		
		MKMediaPlayer mp = MKMediaPlayer.getInstance();
		mp.playSound(getContext(), R.raw.mushroom_reward);
	}
	
	/**
	 * Show the completed_result contents and fade them in, if there are any.
	 */
	protected void updateAndFadeInCompletionData() {
		// Used both after the Next fade-out ends and after a popup closes, so the completed result
		// always follows the pet step.
		if(configureFromCompletedResult()) {
			fadeActionViewIn();
		}
	}
	
	/**
	 * When the user clicks the "found a new pet" button
	 */
	protected OnClickListener didPressNewPet = new OnClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			//pull the pet out and show
			HashMap pet_result = (HashMap)zoneCompletionData.get("new_pet");
			HashMap pet_data = (HashMap)pet_result.get("pet");
			String message = (String)pet_result.get("message");
			
			// The pet is saved before the dialog opens, so the dialog receives the saved model.
			Pet newPet = Model.save(Pet.class, pet_data);
			
			NewPetDialog petDialog = new NewPetDialog();
			Bundle petArgs = new Bundle();
			petArgs.putSerializable("pet", newPet);
			petArgs.putString("message", message);
			petDialog.setArguments(petArgs);
			// The popup is shown through the current activity, so one must be set when the button
			// is pressed.
			BaseActivity.currentActivity.showPopup(petDialog, "NewPetDialog");
			
			ViewGroup actionView = (ViewGroup) findViewById(R.id.zoneCompleteLayout);
			// A one-millisecond fade with fillAfter hides the completion layout at once behind the
			// popup and keeps it hidden until fadeActionViewIn runs.
			Animation fadeOut = new AlphaAnimation(1,0);
			fadeOut.setDuration(1);
			fadeOut.setFillAfter(true);
			actionView.startAnimation(fadeOut);
		}
		
	};
	
	/**
	 * When the user clicks the "Next" button on the incremental zone view
	 */
	protected OnClickListener didPressNext = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Animation fadeOut = new AlphaAnimation(1,0);
			fadeOut.setDuration(350);
			fadeOut.setFillAfter(true);
			// The next step waits for the fade-out to finish, so the new title and message do not
			// appear while the old ones are still visible.
			fadeOut.setAnimationListener(new ZAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					updateAndFadeInCompletionData();
				}
			});
			
			ViewGroup actionView = (ViewGroup) findViewById(R.id.zoneCompleteLayout);
			TextView messageLabel = (TextView) findViewById(R.id.messageLabel);
			// Fades out the same target that fadeActionViewIn will fade back in: the whole layout
			// when there is a new pet, otherwise just the message.
			if(zoneCompletionData.get("new_pet") != null) {
				actionView.startAnimation(fadeOut);
			} else {
				messageLabel.startAnimation(fadeOut);
			}
		}
	};
	
	/**
	 * When a user clicks on a "Next Zone" that is unlocked
	 */
	protected OnClickListener didPressUnlockedZone = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The zone launcher only opens from a TasksActivity; from any other screen the button
			// just closes the overlay.
			if(BaseActivity.currentActivity instanceof TasksActivity) {
				HashMap zoneCompleted = (HashMap)zoneCompletionData.get("completed_result");
				
				Intent intent = new MonsterKingdomIntent(getContext(), ZoneLauncherActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses a ZoneLauncherActivity already on the back
				// stack and removes the activities above it, instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("zone_id", (Integer)zoneCompleted.get("unlocked_zone_id"));
				BaseActivity.currentActivity.startActivity(intent);
			} 
			
			hide();
		}
	};

	public void show() {
		ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
		ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);
		
		// During a completion sequence the close button stays hidden, so the player moves on
		// through the action button.
		if(zoneCompletionData == null) {
			closeButton.setVisibility(View.VISIBLE);
		}
		MKMediaPlayer mp = MKMediaPlayer.getInstance();
		mp.playSound(this.getContext(), R.raw.your_turn);
		
		// The info button would open the panel that is already showing, so it is hidden while the
		// overlay is up.
		infoButton.setVisibility(View.INVISIBLE);
		
		if (delegate != null) {
			delegate.show();
		}
	}
	
	public void hide() {	
		ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
		ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);
		
		// Ends any completion sequence, so the next show() treats the overlay as the plain
		// monsters-found panel.
		zoneCompletionData = null;
		
		closeButton.setVisibility(View.INVISIBLE);
		// The info button comes back only for zones that have a pet family to show.
		infoButton.setVisibility(zone.complete_pet_breed != null ? View.VISIBLE : View.INVISIBLE);
		MKMediaPlayer mp = MKMediaPlayer.getInstance();
		mp.playSound(this.getContext(), R.raw.used_ability);
		
		if (delegate != null) {
			delegate.hide();
		}
	}

	/**
	 * Implements the ZDialogDelegate protocol--when one of our child dialogues closes, 
	 * we can do things. 
	 */
	@Override
	public void didClosePopup(ZDialog popup) {
		// Reached when a popup reports that it closed, such as the new-pet dialog, and moves the
		// sequence on to the completed result.
		updateAndFadeInCompletionData();
	}
}
