/*
 * A rotate animation that runs a caller-supplied callback on every frame it computes.
 */
package com.evvetor.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

public class ThunkingRotateAnimation extends RotateAnimation {

	public Runnable todo;
	
	public ThunkingRotateAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThunkingRotateAnimation(int fromDegrees, int toDegrees,
			int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
		super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType,
				pivotYValue);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (todo != null) {
			todo.run();
		}
	}

}
