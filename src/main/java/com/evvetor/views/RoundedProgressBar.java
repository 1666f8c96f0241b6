/*
 * Draws the bar by clipping the canvas to a rounded rectangle the size of the view, then filling
 * two plain rectangles inside the clip, split at width times percentage. The setters only store
 * the new value and invalidate.
 */
package com.evvetor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evvetor.monsterkingdom.R;

/**
 * Rounded bar filled from the left up to percentage (0..1) in barColorLeft, the rest in
 * barColorRight (ProgressBar attrs). Corner radius = height * radiusFraction, at most half the height.
 */
public class RoundedProgressBar extends View {
	public float radiusFraction = 0.25f;
	protected float percentage = 0;
	protected Paint leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected RectF rect = new RectF();
	protected Path path = new Path();

	public RoundedProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar);
		leftPaint.setColor(a.getColor(R.styleable.ProgressBar_barColorLeft, Color.GREEN));
		rightPaint.setColor(a.getColor(R.styleable.ProgressBar_barColorRight, Color.DKGRAY));
		a.recycle();
	}

	public void setPercentage(float percentage) {
		this.percentage = percentage;
		invalidate();
	}

	public void setLeftColor(int color) {
		leftPaint.setColor(color);
		invalidate();
	}

	public void setRightColor(int color) {
		rightPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Example: height 20 with the default 0.25 gives a radius of 5. Any fraction above 0.5 is
		// capped at a radius of 10, which makes the ends full semicircles.
		float r = Math.min(getHeight() * radiusFraction, getHeight() / 2f);
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		path.addRoundRect(rect, r, r, Path.Direction.CW);
		// save and restore keep the clip from affecting later drawing on the same canvas.
		canvas.save();
		canvas.clipPath(path);
		// Example: width 200 at percentage 0.3 splits at 60, so pixels 0 to 60 take the left
		// color.
		float split = getWidth() * percentage;
		canvas.drawRect(0, 0, split, getHeight(), leftPaint);
		canvas.drawRect(split, 0, getWidth(), getHeight(), rightPaint);
		canvas.restore();
	}
}
