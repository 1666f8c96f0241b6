/*
 * Dialog base that animates a spinning pinwheel and bursts of particles from its center. spinWheel
 * looks up the pinwheel and the root layout in the inflated view. It must run before particles,
 * which adds its particle images to that root. addPadding is overridden to leave the layout
 * unpadded.
 */
package com.evvetor.monsterkingdom.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvetor.animation.ZAnimationListener;
import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.R;

public class PinWheelDialog extends ZDialog {
	public static final String TAG = "PinWheelDialog";
	protected RelativeLayout root;
	
	protected void spinWheel()
	{
		// getView must be non-null here, so this runs only once the dialog's view exists.
		ImageView pinwheel = (ImageView)this.getView().findViewById(R.id.pinwheel);
		root = (RelativeLayout)this.getView().findViewById(R.id.relativeLayout1);
		
		RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(8000);
		anim.setInterpolator(new LinearInterpolator());
		// A zero-length scale with fillAfter holds the pinwheel at twice its size while the
		// rotation turns it once every 8000 ms at constant speed.
		ScaleAnimation scale = new ScaleAnimation(2, 2, 2, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(0);
		scale.setFillAfter(true);
		AnimationSet set = new ZAnimationSet(false);
		set.addAnimation(scale);
		set.addAnimation(anim);
		pinwheel.startAnimation(set);
	}
	
	@Override
	protected void addPadding () {
		// do nothing
	}
	
	protected void particles(int drawid)
	{
		// One layout params object, centered in the parent, is shared by all ten particles, so
		// each starts at the center.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		final int numparticles = 10;
		for (int i = 0; i < numparticles; i++)
		{
			final ImageView particle = new ImageView(getActivity());
			particle.setImageResource(drawid);
			particle.setLayoutParams(lp);
			root.addView(particle);
			final long particleDuration = 1000;

			AnimationSet set = new AnimationSet(false);
			// Fades in over 500 ms and reverses once, so it is fully faded out at 1000 ms, when
			// the move and the spin also end.
			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setRepeatMode(AlphaAnimation.REVERSE);
			alpha.setRepeatCount(1);
			alpha.setDuration(particleDuration/2);
			alpha.setFillAfter(true);
			set.addAnimation(alpha);
			// Each end offset lies between -1 and 1 of the parent's size; for example, a random
			// 0.8 gives 2*0.8-1 = 0.6.
			TranslateAnimation transform = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
					Animation.RELATIVE_TO_PARENT, (float)(2*Math.random()-1), 
					Animation.RELATIVE_TO_PARENT, 0.0f, 
					Animation.RELATIVE_TO_PARENT, (float)(2*Math.random()-1));
			
			transform.setDuration(particleDuration);
			transform.setFillAfter(true);
			set.addAnimation(transform);
			RotateAnimation rotate = new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			rotate.setDuration(particleDuration);
			rotate.setFillAfter(true);
			set.addAnimation(rotate);
			set.setAnimationListener(new ZAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// just hide the image after the animation finishes.
					particle.setAlpha(0);
				}
			});
			// setAnimation schedules the set rather than starting it at once; it plays when the
			// particle is next drawn.
			particle.setAnimation(set);
		}
	}
}
