package com.evvetor.animation;

import android.view.animation.Animation;

/** AnimationListener with empty callbacks; subclasses override only the ones they need. */
public class ZAnimationListener implements Animation.AnimationListener {
	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
