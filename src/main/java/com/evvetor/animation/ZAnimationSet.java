/*
 * An animation set that keeps its child animations in a fixed order by type each time one is
 * added.
 */
package com.evvetor.animation;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.Collections;
import java.util.Comparator;

public class ZAnimationSet extends AnimationSet {
	public static final String TAG = "ZAnimationSet";

	public ZAnimationSet(boolean shareInterpolator) {
		super(shareInterpolator);
	}

	@Override
	public void addAnimation(Animation a) {
		super.addAnimation(a);
		// The list is sorted again after every add, so the order holds whatever order callers add
		// in. Collections.sort is stable, so two animations of the same kind keep the order they
		// were added in. For example, adding a translate and then a rotate leaves the list as
		// [rotate, translate].
		Collections.sort(this.getAnimations(), zAnimationComparator);
	}

	static final Comparator<Animation> zAnimationComparator = new Comparator<Animation>() {
		@Override
		public int compare(Animation a1, Animation a2) {
			// Priorities run only from 0 to 3, so the subtraction cannot overflow and its sign
			// orders the lower priority first.
			return zAnimationPriority(a1) - zAnimationPriority(a2);
		}
	};

	// Rotations first, then scales, then translations, then everything else
	private static int zAnimationPriority(Animation a) {
		if (a instanceof RotateAnimation) {
			return 0;
		} else if (a instanceof ScaleAnimation) {
			return 1;
		} else if (a instanceof TranslateAnimation) {
			return 2;
		}
		return 3;
	}
}
