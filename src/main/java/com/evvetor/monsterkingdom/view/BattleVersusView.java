/*
 * Draws the pre-battle matchup screen. Every constructor runs init, which inflates
 * battle_versus_view, makes this frame fill its parent, caches each child view in a field and sets
 * fonts, so those fields exist before the other methods use them. setMatch fills the left side
 * from GameService.getUserTrainer and the right side from a ZArenaMatch, and animateContainers
 * slides the two sides in, one after the other.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Rank;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.models.TrainerIcon;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.ZArenaMatch;
import com.evvetor.views.AutoResizeTextView;

public class BattleVersusView extends FrameLayout {
	AutoResizeTextView trainerName;
	AutoResizeTextView trainerRating;
	AutoResizeTextView enemyName;
	AutoResizeTextView enemyRating;
	ImageView trainerImage;
	ImageView enemyImage;
	ImageView trainerRank;
	ImageView enemyRank;
	ViewGroup trainerContainer;
	ViewGroup enemyContainer;
	
	/*************************************************************************/

	public BattleVersusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BattleVersusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BattleVersusView(Context context) {
		super(context);
		init();
	}
	
	/*************************************************************************/

	protected void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.battle_versus_view, this, true);
		// These params are set on the view itself here, so it fills its parent once added.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);
		
		trainerName = (AutoResizeTextView)findViewById(R.id.trainerName);
		enemyName = (AutoResizeTextView)findViewById(R.id.enemyName);
		trainerRating = (AutoResizeTextView)findViewById(R.id.trainerRating);
		enemyRating = (AutoResizeTextView)findViewById(R.id.enemyRating);
		trainerImage = (ImageView)findViewById(R.id.trainerImage);
		enemyImage = (ImageView)findViewById(R.id.enemyImage);
		trainerRank = (ImageView)findViewById(R.id.trainerRank);
		enemyRank = (ImageView)findViewById(R.id.enemyRank);
		trainerContainer = (ViewGroup)findViewById(R.id.trainerContainer);
		enemyContainer = (ViewGroup)findViewById(R.id.enemyContainer);
		
		trainerName.setTypeface(BaseActivity.markerFelt);
		enemyName.setTypeface(BaseActivity.markerFelt);
		trainerRating.setTypeface(BaseActivity.typewriter);
		enemyRating.setTypeface(BaseActivity.typewriter);
		
		setBackgroundResource(R.drawable.battleselect_bg);
	}
	
	public void setMatch(ZArenaMatch match) {
		// Set user's data
		Trainer trainer = GameService.getUserTrainer();
		trainerName.setText(trainer.username);
		// The rating is cast to int, which drops the fraction: 1234.9 shows "1234".
		trainerRating.setText(String.format("%d", (int)trainer.rating));
		trainerRank.setImageDrawable(trainer.getRatingRank(getContext()).getLargeImage(getContext()));
		trainerImage.setImageDrawable(trainer.getTrainerIcon(getContext()).getImage(getContext()));
		
		// Set enemy data
		enemyName.setText(match.enemyUsername);
		enemyRating.setText(String.format("%d", (int)match.enemyRating));
		Rank enemyRankModel = Rank.getRank(getContext(), match.enemyRank);
		enemyRank.setImageDrawable(enemyRankModel.getLargeImage(getContext()));
		TrainerIcon enemyIcon = Model.find(getContext(), TrainerIcon.class, match.enemyIconId);
		enemyImage.setImageDrawable(enemyIcon.getImage(getContext()));
		Matrix mx = new Matrix();
		// Scaling x by -1 mirrors the enemy icon horizontally.
		mx.setScale(-1f, 1f);
		enemyImage.setImageMatrix(mx);
	}
	
	public void animateContainers() {
		// shareInterpolator is false, so each child keeps its own timing: a 1 ms fade from
		// transparent to opaque and a 500 ms slide.
		AnimationSet anim = new AnimationSet(false);
		AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
		alpha.setDuration(1L);
		anim.addAnimation(alpha);
		// Starts one of the container's own widths to the left (-1 relative to self) and ends at
		// its laid-out position.
		TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		trans.setDuration(500L);
		anim.addAnimation(trans);
		// The trainer side becomes visible and slides in from 500 ms to 1000 ms after this call.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				trainerContainer.setVisibility(View.VISIBLE);
				trainerContainer.startAnimation(anim);
			}
		}, 500L);
		
		AnimationSet anim2 = new AnimationSet(false);
		AlphaAnimation alpha2 = new AlphaAnimation(0f, 1f);
		alpha2.setDuration(1L);
		anim2.addAnimation(alpha2);
		// Mirror of the trainer slide, starting one of its own widths to the right.
		TranslateAnimation trans2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		trans2.setDuration(500L);
		// fillBefore applies the slide's starting offset before the animation's start time.
		trans2.setFillBefore(true);
		anim2.addAnimation(trans2);
		// The enemy side follows at 2000 ms, a second after the trainer slide ends, and finishes
		// at 2500 ms.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				enemyContainer.setVisibility(View.VISIBLE);
				enemyContainer.startAnimation(anim2);
			}
		}, 2000L);
	}
}
