/*
 * Shows the screen where the user builds a live-arena team of up to three pets and starts
 * matchmaking. Once the user trainer is ready, updateView loads the saved team and builds one card
 * per pet, plus an empty card while the team has fewer than three. Tapping a card opens a
 * PetGridView of the owned pets not yet chosen, and pickedPet fills the card that was tapped.
 * Every add or remove saves the team through Trainer.setLiveArenaTeam. The ready button checks
 * energy and then opens MatchMakerDialog, whose matchFound callback hands the match over and
 * starts MultiplayerBattleActivity.
 */
package com.evvetor.monsterkingdom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvetor.monsterkingdom.models.GameConstants;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Reward;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.ZArenaMatch;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.ActivePetPickerCard;
import com.evvetor.monsterkingdom.view.MatchMakerDialog;
import com.evvetor.monsterkingdom.view.PetGridView;
import com.evvetor.monsterkingdom.view.RankInfoDialog;
import com.evvetor.monsterkingdom.view.TrainerIcon;
import com.evvetor.monsterkingdom.view.UpsellDialog;
import com.evvetor.monsterkingdom.view.ZDialog;
import com.evvetor.monsterkingdom.view.ZPopupQueue;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;

public class ArenaLauncherActivity extends BaseActivity 
		implements PetGridView.PetGridViewDelegate,
		ActivePetPickerCard.ActivePetPickerCardDelegate,
		MatchMakerDialog.MatchMakerDialogDelegate,
		ZDialog.ZDialogDelegate {
	
	/**
	 * The team in display order, kept in step with the cards in petsLayout. Only one empty card is
	 * ever added at a time, which holds the team at three or fewer.
	 */
	protected List<Pet> pets = new ArrayList<Pet>(3);
	/**
	 * Set by didPressAdd before the grid opens, then read and cleared by pickedPet, so pickedPet
	 * needs a preceding didPressAdd.
	 */
	protected ActivePetPickerCard currentCard;
	
	//Container which all card sizes are based off of
	protected final int WEIGHT_SUM = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.arena_launcher);
		
		setMarkerFelt(new View[] {
			findViewById(R.id.chooseText)
		});
		
		setTypewriter(new View[] {
			findViewById(R.id.rankNumber),
			findViewById(R.id.rankText)
		});
		
		final ImageButton readyButton = (ImageButton)findViewById(R.id.readyButton);
		readyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Do Find match
				int battleCost = GameConstants.getInstance(ArenaLauncherActivity.this).arena_cost;
				// Energy exactly equal to the cost is enough; for example, with a cost of 5,
				// energy 4 gets the upsell and energy 5 starts matchmaking.
				if(GameService.getUserTrainer().currentEnergy() < battleCost) {
					//Let's do some upselling instead
					UpsellDialog.showEnergyUpsell(ArenaLauncherActivity.this, 
							gameInterface, 
							String.format("You don't have enough energy to fight this trainer! Recharge your energy for %d mushrooms?", Reward.rechargeReward(ArenaLauncherActivity.this).token_cost));
				} else {
					// The lit image stays until cancel or onResume restores the normal one.
					readyButton.setImageResource(R.drawable.livearena_readybutton_lit);
					ArenaLauncherActivity.this.showMatchMaker();					
				}
			}
		});
		
		//Add onclick to rank info layout
		findViewById(R.id.rankLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRankInfo();
			}
		});
		
		LinearLayout petsLayout = (LinearLayout)findViewById(R.id.petsLayout);
		petsLayout.setWeightSum(WEIGHT_SUM);
		petsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		StatusBarFragment status = (StatusBarFragment)getSupportFragmentManager().findFragmentById(R.id.statusBar);
		status.getView().findViewById(R.id.statusbar).setBackgroundColor(Color.TRANSPARENT);
		
		final AutoResizeTextView energyTipText = (AutoResizeTextView)findViewById(R.id.energyTipText);
		energyTipText.setText(String.format("%d", GameConstants.getInstance(this).arena_cost));
		energyTipText.setShadowDisabled(true);
		final View energyTip = findViewById(R.id.energyTip);
		// Posting defers this until after layout, so getHeight returns a measured value; the tip
		// stays hidden until it is positioned.
		energyTip.post(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams tipLP = (FrameLayout.LayoutParams)energyTip.getLayoutParams();
				// A negative margin of 45% of the tip's height lifts it to overlap the element
				// above; for example, a height of 100 px gives a topMargin of -45.
				tipLP.topMargin = (int)(-(double)energyTip.getHeight() * 0.45);
				energyTip.setLayoutParams(tipLP);
				energyTip.setVisibility(View.VISIBLE);
				energyTipText.setTextSize(40 * ZUtils.getScreenTextSizeMultiplier(ArenaLauncherActivity.this));
				energyTip.requestLayout();
			}
		});
	}
	
	protected void updateView() {
		Trainer trainer = GameService.getUserTrainer();
		// Replaces the in-memory team with the saved one, discarding any unsaved list.
		pets = Trainer.getLiveArenaTeam(this);

		//Stuff that doesn't change
		((TextView)findViewById(R.id.rankNumber)).setText(String.format("%d", (int)trainer.rating));
		((ImageView)findViewById(R.id.rankIcon)).setImageDrawable(trainer.getRatingRank(this).getLargeImage(this));
		((TrainerIcon)findViewById(R.id.trainerIcon)).setTrainer(GameService.getUserTrainer());
		
		//Load pets
		ViewGroup petsLayout = (ViewGroup)findViewById(R.id.petsLayout);
		// Clearing first means repeated calls rebuild the cards instead of appending duplicates.
		petsLayout.removeAllViews();
		for(Pet pet : pets) {
			addPetCard(pet);
		}
		// A single trailing empty card is the only way to add a pet.
		if(pets.size() < 3) {
			addNewCard();
		}
		
		// This only disables the button; it is re-enabled in pickedPet.
		if(pets.size() == 0) {
			//No pets selected, disable ready button
			ImageButton readyButton = (ImageButton)findViewById(R.id.readyButton);
			readyButton.setClickable(false);	
		}
	}
	
	protected void showMatchMaker() {
		//Show popup 
		MatchMakerDialog dialog = new MatchMakerDialog();
		showPopup(dialog, "MatchMakerDialog");
	}
	
	protected void showRankInfo() {
		RankInfoDialog dialog = new RankInfoDialog();
		
		Bundle arguments = new Bundle();
		arguments.putSerializable("rank", GameService.getUserTrainer().getRatingRank(this));
		dialog.setArguments(arguments);
		
		showPopup(dialog, "RankInfoDialog");
	}
	
	protected ActivePetPickerCard addNewCard() {
		final ActivePetPickerCard card = new ActivePetPickerCard(this);
		card.setPet(null);
		card.delegate = this;
		
		//Each card takes a fixed share of the weight sum
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 28.0f);
		// Each card takes 28 of the 100 weight units, so three cards fill 84 and the centered
		// layout leaves the rest as margin.
		card.setLayoutParams(params);

		//Add card
		ViewGroup petsLayout = (ViewGroup)findViewById(R.id.petsLayout);
		petsLayout.addView(card);

		//Make card refer to itself on clicked
		card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// addPetCard builds filled cards through this method too, so they carry the same
				// listener.
				didPressAdd(card);
			}
		});

		return card;
	}
	
	protected void didPressAdd(ActivePetPickerCard card) {
		// Compares the number of pets owned with the number chosen; for example, owning 3 with 3
		// on the team leads to the alert.
		if(GameService.getUserTrainer().getPets().size() > pets.size()) {
			//Show pet select screen
			ArrayList<Pet> availablePets = new ArrayList<Pet>(GameService.getUserTrainer().getPets());
			
			for(Pet pet : pets) {
				// Removal relies on Pet equality and drops one matching entry per chosen pet.
				availablePets.remove(pet);
			}

			currentCard = card;
			PetGridView gridView = new PetGridView();
			Bundle arguments = new Bundle();
			arguments.putSerializable("pets", availablePets);
			gridView.setArguments(arguments);
			
			// The choice comes back through the pickedPet delegate callback.
			showPopup(gridView, "PetGridView");
		} else {
			showAlert("Looks like you don't have any more monsters. You can get new monsters at the store or by completing zones!");
		}
	}
	
	protected void addPetCard(Pet pet) {
		ActivePetPickerCard card = addNewCard();
		card.setPet(pet);
		card.delegate = this;
	}

	@Override
	public void pickedPet(Pet pet) {
		// Fills the empty card in place, so the new pet keeps that card's position at the end.
		currentCard.setPet(pet);
		pets.add(pet);
		currentCard = null;
		// Adds a fresh empty card only while there is room; the third pick leaves none.
		if(pets.size() < 3) {
			addNewCard();
		}
		// Saves right away so the team survives leaving the screen.
		Trainer.setLiveArenaTeam(this, pets);
		
		//Assume a battle is possible when at least one pet is selected
		((ImageButton)findViewById(R.id.readyButton)).setClickable(true);
		
		View energyTip = findViewById(R.id.energyTip);
		// Raises the energy tip again within its parent so it is drawn over the rebuilt cards.
		energyTip.bringToFront();
		energyTip.invalidate();
	}
	
	@Override
	public void didRemoveCard(ActivePetPickerCard card) {
		ViewGroup petsLayout = (ViewGroup)findViewById(R.id.petsLayout);
		petsLayout.removeView(card);
		pets.remove(card.pet);
		// A size of 2 after removal means the team was full and had no empty card, so one is
		// added; smaller teams already have one.
		if(pets.size() == 2) {
			addNewCard();
		}
		
		if(pets.size() == 0) {
			((ImageButton)findViewById(R.id.readyButton)).setClickable(false);
		}
		
		// Saves the shrunken team, including an empty one.
		Trainer.setLiveArenaTeam(this, pets);
		
		//Here we deliberately invalidate whole layout
		findViewById(R.id.layout).invalidate();
	}

	@Override
	public void matchFound(MatchMakerDialog dialog, final ZArenaMatch match) {
		//Vibration
		Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 300 ms to signal the match.
		v.vibrate(300);
		
		//Launch Battle Scene
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The match goes to the battle screen through this static field instead of the
				// intent.
				BaseActivity.match = match;
				Intent intent = new MonsterKingdomIntent(ArenaLauncherActivity.this, MultiplayerBattleActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void matchNotFound(MatchMakerDialog dialog, final String error) {
		// The alert touches views, so it is posted to the UI thread like matchFound.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAlert(error);
			}
		});
	}

	@Override
	public void cancel(MatchMakerDialog dialog) {
		((ImageButton)findViewById(R.id.readyButton)).setImageResource(R.drawable.livearena_readybutton);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		((ImageButton)findViewById(R.id.readyButton)).setImageResource(R.drawable.livearena_readybutton);
	}
	
	@Override
	protected void setBackgroundImage() {
		super.setBackgroundImage();
		getBackground().setImageResource(R.drawable.battleselect_bg);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ZDialog currentPopup = ZPopupQueue.getSharedQueue().getCurrentPopup();
		// Only an open matchmaking popup is dismissed on pause, so a search is not left running
		// behind another activity; other popups stay queued.
		if(currentPopup instanceof MatchMakerDialog) {
			currentPopup.dismiss();
		}
	}
	
	@Override
	protected void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();
		// The view needs trainer data, so it is built here and not in onCreate.
		updateView();
	}
}
