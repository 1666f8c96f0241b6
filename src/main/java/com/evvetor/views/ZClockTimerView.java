/*
 * Draws a white disc centred in the view, as wide as its smaller side, then a red pie wedge for
 * the fraction remaining, 1 - progress/totalTime. The wedge always ends at 12 o'clock.
 */
package com.evvetor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Clock face counting down: the wedge left shrinks clockwise from 12 o'clock as progress nears totalTime (seconds). */
public class ZClockTimerView extends View {
	public float progress = 0;
	public int totalTime = 0;
	protected Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected RectF oval = new RectF();

	public ZClockTimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		facePaint.setColor(Color.WHITE);
		leftPaint.setColor(Color.RED);
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float d = Math.min(getWidth(), getHeight());
		oval.set((getWidth() - d) / 2, (getHeight() - d) / 2, (getWidth() + d) / 2, (getHeight() + d) / 2);
		canvas.drawOval(oval, facePaint);
		// Example: progress 15 of a totalTime of 60 leaves 0.75, a wedge running clockwise from 3
		// o'clock round to 12. Progress past totalTime is clamped to 0, which draws no wedge.
		float left = Math.max(0, 1 - progress / totalTime);
		canvas.drawArc(oval, 270 + 360 * (1 - left), 360 * left, true, leftPaint);
	}
}
