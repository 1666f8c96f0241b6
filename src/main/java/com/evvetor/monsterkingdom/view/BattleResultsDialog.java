/*
 * Shows the after-battle popup: a caller builds the arguments with argumentsBundle, onCreateView
 * inflates the layout and wires the wall-post button, and onActivityCreated reads the arguments
 * back into fields and fills in rewards, the win or loss art, a sound and one card per pet.
 * onActivityCreated calls getView(), so it relies on the layout that onCreateView returned. The
 * enemyTrainer field links both steps: the button's listener reads it when tapped, after
 * onActivityCreated has set it.
 */
package com.evvetor.monsterkingdom.view;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.views.AutoResizeTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BattleResultsDialog extends ZDialog implements Serializable {
public static final String TAG = "BattleResultsDialog";
	
	/*************************************************************************/
	
	protected boolean didWin;
	
	/**
	 * Image put in resultImage only on a win; public so a caller can replace it before the view is
	 * built.
	 */
	public int successImageResource = R.drawable.battleresults_victorytext;
	
	/*************************************************************************/
	
	protected Trainer trainer;
	protected Trainer enemyTrainer;
	protected List<Pet> pets;
	protected Bundle results;
	
	/**
	 * Keys of the arguments bundle, written by argumentsBundle and read back in onActivityCreated.
	 */
	public static final String TRAINER = "trainer";
	public static final String ENEMY_TRAINER = "enemyTrainer";
	public static final String PETS = "pets";
	public static final String RESULTS = "results";
	
	/**
	 * Keys looked up in the nested results bundle; a missing key reads as false or zero from
	 * Bundle, so a bare bundle shows a loss with "+0" money and no rating change.
	 */
	public static final String RATING_CHANGE = "rating_change";
	public static final String MONEY = "money";
	public static final String DATA = "data";
	public static final String WON = "won";
	public static final String HIDE_WALL_POST = "hide_wall_post";
	
	public BattleResultsDialog() {
		super();
		displayImmediately = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		View dialog = inflater.inflate(R.layout.battle_results, container, false);
		
		ImageButton postToWallButton = (ImageButton)dialog.findViewById(R.id.wallButton);
		postToWallButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WallPostDialog dialog = new WallPostDialog();
				Bundle arguments = new Bundle();
				// The recipient is the enemy trainer set in onActivityCreated; the cast below
				// requires the hosting activity to be a BaseActivity.
				arguments.putSerializable("recipient", enemyTrainer);
				dialog.setArguments(arguments);
				((BaseActivity)getActivity()).showPopup(dialog, "WallPostDialog");
			}
		});
		
		return dialog;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args = getArguments();
		trainer = (Trainer)args.getSerializable(TRAINER);
		enemyTrainer = (Trainer)args.getSerializable(ENEMY_TRAINER);
		pets = (List<Pet>)args.getSerializable(PETS);
		results = args.getBundle(RESULTS);
		
		// Add views: rating change, money
		ViewGroup rewardsLayout = (ViewGroup)getView().findViewById(R.id.rewardsLayout);
		// Width 0 with weight 1 gives each reward an equal share of the row; this one params
		// object is given to both the money and the rating view.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
		lp.gravity = Gravity.CENTER;
		
		// Money is always shown, even when it is zero, which displays as "+0".
		int money = results.getInt(MONEY);
		String moneyText = String.format("+%d", money);
		BattleReward moneyView = new BattleReward(getActivity());
		moneyView.setAmount(moneyText);
		moneyView.setType("dollars");
		moneyView.setLayoutParams(lp);
		rewardsLayout.addView(moneyView);
		
		double ratingChange = results.getDouble(RATING_CHANGE);
		// A zero change adds no rating view at all. Negative values carry their own minus sign, so
		// only the rest get "+": -1.5 shows "-1.50" and 3.5 shows "+3.50".
		if(ratingChange != 0) {
			String ratingText = String.format("%s%.2f", ratingChange < 0 ? "" : "+", ratingChange);
			BattleReward ratingView = new BattleReward(getActivity());
			ratingView.setAmount(ratingText);
			ratingView.setType("rating points");
			ImageView ratingImageView = (ImageView)ratingView.findViewById(R.id.rewardImage);
			ratingImageView.setImageResource(R.drawable.battleresults_rankingcontainer);
			ratingView.setLayoutParams(lp);
			rewardsLayout.addView(ratingView);
		}
		
		
		// Hide the wall button
		if(results.getBoolean(HIDE_WALL_POST)) {
			ImageButton postToWallButton = (ImageButton)getView().findViewById(R.id.wallButton);
			postToWallButton.setVisibility(View.INVISIBLE);
		}
		
		// Configure or hide the lost text
		didWin = results.getBoolean(WON);
		ImageView resultImage = (ImageView)getView().findViewById(R.id.resultImage);
		ViewGroup resultsLayout = (ViewGroup)getView().findViewById(R.id.resultsLayout);
		AutoResizeTextView lostText = (AutoResizeTextView)getView().findViewById(R.id.lostText);
		lostText.setTypeface(BaseActivity.markerFelt);
		lostText.setShadowDisabled(true);
		String killedStance;
		if(didWin) {
			resultImage.setImageResource(successImageResource);
			resultsLayout.setBackgroundResource(R.drawable.battleresults_victorypopup);
			lostText.setVisibility(View.GONE);
			killedStance = "atk";
		} else {
			resultImage.setImageResource(R.drawable.battleresults_defeattext);
			resultsLayout.setBackgroundResource(R.drawable.battleresults_defeatpopup);
			lostText.setVisibility(View.VISIBLE);
			killedStance = "dmg";
			// nextInt(6) yields 0 to 5; 5 has no case of its own and falls to the default message.
			int r = new Random().nextInt(6);
			String message;
			switch(r) {
			case 0: message = "Better luck next time!"; break;
			case 1: message = "Train your monsters and try again!"; break;
			case 2: message = "Maybe it's time for a new strategy?"; break;
			case 3: message = "Everyone has off days"; break;
			case 4: message = "If there's a will, there's a way"; break;
			default: message = "You lost this battle"; break;
			}
			lostText.setText(message);
		}
		
		// Play sound!
		MKMediaPlayer player = MKMediaPlayer.getInstance();
		// With no enemy trainer, the task-complete sound plays instead of the victory or defeat
		// sound.
		if(enemyTrainer != null) {
			int sound = didWin ? R.raw.victory : R.raw.defeat;
			MKMediaPlayer.getInstance().playSound(getActivity(), sound);
		} else {
			player.playSound(getActivity(), R.raw.task_complete);
		}
		
		// Add pets
		ViewGroup petsLayout = (ViewGroup)getView().findViewById(R.id.petsLayout);
		// Maps each pet id, written as a string, to its XP gain; a pet without an entry gets 0
		// from getInt, and its card then hides the XP amount.
		Bundle xpMap = results.getBundle("xp_gain");
		for(Pet pet : pets) {
			BattleResultPetCard petCard = new BattleResultPetCard(getActivity());
			petCard.setPetAndXpGain(pet, xpMap.getInt(String.valueOf(pet.id)));
			// Every card uses the stance chosen above: "atk" after a win, "dmg" after a loss.
			petCard.setStance(killedStance);
			// Each card gets its own params, with weight 1 so the cards split the row equally.
			lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
			petCard.setLayoutParams(lp);
			petsLayout.addView(petCard);
		}
	}
	
	/**
	 * Packs what onActivityCreated reads back: data becomes the results bundle and must carry the
	 * keys above, plus an "xp_gain" bundle whenever pets is non-empty, since the pet loop reads it
	 * for each pet.
	 */
	public static Bundle argumentsBundle(Trainer player, Trainer enemy, ArrayList<Pet> pets, Bundle data) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(TRAINER, player);
		bundle.putSerializable(ENEMY_TRAINER, enemy);
		bundle.putSerializable(PETS, pets);
		bundle.putBundle(RESULTS, data);
		return bundle;
	}
}
