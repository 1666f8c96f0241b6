/*
 * Fades one named target between two opacity values read from the animation data, and either value
 * may be randomized.
 */
package com.evvetor.monsterkingdom.animations;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.BattleActivity;

import java.util.HashMap;

public class ZAlphaAnimation extends BattleAnimation
{
	public static final String TAG = ZAlphaAnimation.class.getSimpleName();
	
	public ZAlphaAnimation(BattleActivity _activity, HashMap<String, Object> anim, HashMap<String, View> targets)
	{
		super(_activity, anim, targets);
	}
	
	protected float from;
	protected float to;
	
	@Override
	protected void configure()
	{
		super.configure();
		
		from = (float) getPossiblyRandomDouble(animationData, "from");
		to = (float) getPossiblyRandomDouble(animationData, "to");
	}

	@Override
	protected void setupAnimations()
	{
		// Relies on configure having set from and to. The set is stored under targetString, so the
		// chain merges it with other animations on that view.
		ZAnimationSet subSet = new ZAnimationSet(true);
		subSet.setAnimationListener(this);
		Animation sub;
		sub = new AlphaAnimation(from, to);
		configureAnimation(sub);
		subSet.addAnimation(sub);
		
		animations.put(targetString, subSet);
	}
}
