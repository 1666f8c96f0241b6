/*
 * Makes the attacking pet lunge toward the opponent and back while bobbing upward, and shows its
 * "atk" frame meanwhile. setupAnimations stores the pounce set under the built-in name "my actual
 * pet", and finished() restores the normal frame. Timing comes from animationDuration, which
 * presetDefaults sets to 300, scaled by BattleActivity.speedScale.
 */
package com.evvetor.monsterkingdom.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.BattleActivity;
import com.evvetor.monsterkingdom.view.PetView;

import java.util.HashMap;

public class ZAttackAnimation extends BattleAnimation
{
	public static final String TAG = ZAttackAnimation.class.getSimpleName();
	
	public ZAttackAnimation(BattleActivity _activity, HashMap<String, Object> anim, HashMap<String, View> targets)
	{
		super(_activity, anim, targets);
	}
	
	@Override
	protected void setupAnimations()
	{
		{
			ZAnimationSet subSet = new ZAnimationSet(true);
			
			Animation sub1 = null;
			sub1 = pounce(playerView.petView, enemyView.petView);
			// The listener and start offset are set on the whole pounce set, not on its parts.
			sub1.setAnimationListener(this);
			sub1.setStartOffset(animationStartOffset);
			subSet.addAnimation(sub1);
			
			// The frame changes while the animation is being set up, before it starts.
			playerView.petView.setFrameName("atk");
			
			animations.put("my actual pet", subSet);
		}
	}

	public Animation pounce(PetView petView, View opponent)
	{
		return pounce(petView, opponent, null);
	}
	public ZAnimationSet pounce(PetView petView, View opponent, Animation.AnimationListener listen)
	{
		// Self Atk
		ZAnimationSet subSet = new ZAnimationSet(true);
		
		Animation sub1, sub2;

		// E.g. with the 300 default and speedScale 1, the lunge takes 300 ms out and 300 back, and
		// the bob runs four 150 ms passes, so both parts end at 600 ms.
		double singleDuration = BattleActivity.speedScale * (animationDuration);
		
		// Move towards opponent		
		sub1 = projectileSelf(petView, opponent, singleDuration);
		sub1.setRepeatCount(1);
		sub1.setRepeatMode(Animation.REVERSE);
		if (listen != null)
			sub1.setAnimationListener(listen);
		subSet.addAnimation(sub1);
		
		sub2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.2f);
		sub2.setRepeatCount(3);
		sub2.setRepeatMode(Animation.REVERSE);
		sub2.setDuration((int) (singleDuration/2));
		subSet.addAnimation(sub2);
		
		return subSet;
	}
	
	public Animation projectileSelf(PetView petView, View opponent, double duration)
	{
		int playerX;
		int enemyX;
		int playerLocation[] = new int[2];
		int enemyLocation[] = new int[2];
		playerView.petView.getLocationInWindow(playerLocation);
		enemyView.petView.getLocationInWindow(enemyLocation);
		playerX = playerLocation[0];
		enemyX = enemyLocation[0];
		
		Animation sub1;
		
		// The gap is the horizontal distance between the pets minus this pet's width. The move
		// covers five sixths of it, with its sign taken from direction; e.g. pets at x 100 and 500
		// with width 120 give 380, a move of 316 pixels.
		int dist = Math.abs(enemyX - playerX) - petView.getWidth();
		sub1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, direction * dist*5/6, 
   																		Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
    sub1.setDuration((int) duration );
    		
		return sub1;
	}
	
	@Override
	protected void finished()
	{
		playerView.petView.setFrameName(PetView.NORMAL);
		playerView.petView.invalidate();
		
		super.finished();
	}
	
	@Override
	protected void presetDefaults()
	{
		super.presetDefaults();
		
		this.animationDuration = 300;
	}
}
