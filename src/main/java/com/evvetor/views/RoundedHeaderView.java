package com.evvetor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/** Header strip of a rounded box (RoundedView attrs): only its top corners are rounded. */
public class RoundedHeaderView extends RoundedRelativeLayout {
	protected Path path = new Path();

	public RoundedHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(padding, padding, getWidth() - padding, getHeight() - padding);
		path.reset();
		path.addRoundRect(rect, new float[] { radius, radius, radius, radius, 0, 0, 0, 0 }, Path.Direction.CW);
		canvas.drawPath(path, interiorPaint);
		canvas.drawPath(path, outlinePaint);
	}
}
