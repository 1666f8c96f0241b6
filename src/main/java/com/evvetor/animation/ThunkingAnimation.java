/*
 * Holds an animation and a runnable, both passed in at construction and kept private.
 */
package com.evvetor.animation;

import android.view.animation.Animation;

public class ThunkingAnimation extends Animation {
	private Runnable thunk;
	private Animation anim;
	public ThunkingAnimation(Animation anim, Runnable thunk) {
		this.thunk = thunk;
		this.anim = anim;
	}
}
