/*
 * Spawns copies of a target image, each running its own chain built from the "routine" data after
 * a random delay. setupAnimations creates the copies and queues one launcher per copy. The
 * launchers run in onAnimationStart, when this animation's placeholder set starts. The placeholder
 * is a constant-opacity animation on "my actual pet" that gives the emitter a duration and
 * callbacks in the parent chain.
 */
package com.evvetor.monsterkingdom.animations;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.BattleActivity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class ZEmitterAnimation extends BattleAnimation
{
	public static final String TAG = ZEmitterAnimation.class.getSimpleName();
	
	protected Random random = new Random();
	
	protected List<Runnable> emitterRoutines = new LinkedList<Runnable>();
	
	public ZEmitterAnimation(BattleActivity _activity, HashMap<String, Object> anim, HashMap<String, View> targets)
	{
		super(_activity, anim, targets);
	}
	
	protected int number;
	protected int within;

	protected HashMap<String,Object> routine;
	
	@Override
	protected void setupAnimations()
	{
		// The copies reuse the drawable, layout params and matrix of the target named
		// targetString, and are later added to that target's parent.
		ImageView parentEmitterImage = (ImageView)targets.get(targetString);
		final ViewGroup parentEmitterViewGroup = (ViewGroup) parentEmitterImage.getParent();
		
		// set up addditional animations for the children
		routine.put("buff", isBuff);
		routine.put("killafter", true);
		
		for (int i = 0; i < number; i++)
		{
			ImageView newEmitterImage = new ImageView(activity);
			newEmitterImage.setImageDrawable(parentEmitterImage.getDrawable());
			newEmitterImage.setLayoutParams(parentEmitterImage.getLayoutParams());
			newEmitterImage.setImageMatrix(parentEmitterImage.getImageMatrix());
			
			// set the target so it knows what view to work on
			HashMap<String, View> targetOverrides = new HashMap<String, View>();
			targetOverrides.put("default", newEmitterImage);
			
			// Each chain has no delegate and a "default" override pointing at its copy. Listing
			// the copy in addedTargets lets the chain detach it when it finishes.
			final BattleAnimationChain emitterAnimationChain =
					BattleAnimationChain.animationChainForAbility(activity, null, routine, null, targetOverrides, playerView, enemyView);
			emitterAnimationChain.addedTargets.add(newEmitterImage);
			
			if (this.stayDamaged)
				emitterAnimationChain.setStayDamaged(stayDamaged);

			// Copy i starts at a random point between the offset and offset + i*within; e.g.
			// within 200 and i 3 adds up to 600 ms, while copy 0 starts right at the offset.
			long delay = animationStartOffset + (long)(i * within * random.nextFloat());
			
			emitterRoutines.add(new Runnable() {public void run()
			{
      	// The Handler binds to the thread that calls onAnimationStart, and the copy is attached
      	// only when the delay elapses.
      	final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run()
          {
          	parentEmitterViewGroup.addView(newEmitterImage);
          	
          	emitterAnimationChain.run();
          }
        }, delay );
			}
			});
		}
		
		ZAnimationSet subSet = null;
		Animation sub1 = null;

		subSet = new ZAnimationSet(true);
		subSet.setAnimationListener(this);
		sub1 = new AlphaAnimation(1, 1);
		
		configureAnimation(sub1);
		
		subSet.addAnimation(sub1);
		
		animations.put("my actual pet", subSet);
	}
	
	@Override
	protected void configure()
	{
		super.configure();
		
		number = (int) getPossiblyRandomDouble(animationData, "spawn");
		// within is cast straight from the map, so the data must hold an Integer, while "spawn"
		// may be random.
		within = (int)animationData.get("within");
		
		routine = (HashMap<String, Object>)animationData.get("routine");
	}
	
	@Override
	public void onAnimationStart(Animation animation)
	{
		super.onAnimationStart(animation);

		for (Runnable emitterRoutine : emitterRoutines)
		{
			emitterRoutine.run();
		}
		// Clearing keeps the copies from launching twice if the start callback fires again.
		emitterRoutines.clear();
	}
}
