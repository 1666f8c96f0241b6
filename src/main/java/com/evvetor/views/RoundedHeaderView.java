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

/** Header strip of a rounded box (RoundedView attrs): only its top corners are rounded. */
public class RoundedHeaderView extends View {
	protected Paint interiorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected float radius;
	protected float padding;
	protected RectF rect = new RectF();
	protected Path path = new Path();

	public RoundedHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedView);
		interiorPaint.setColor(a.getColor(R.styleable.RoundedView_fillColor, Color.WHITE));
		outlinePaint.setColor(a.getColor(R.styleable.RoundedView_strokeColor, Color.TRANSPARENT));
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(2);
		radius = a.getDimension(R.styleable.RoundedView_radius, 10 * getResources().getDisplayMetrics().density);
		padding = a.getDimension(R.styleable.RoundedView_padding, 0);
		a.recycle();
	}

	public void setFillColor(int color) {
		interiorPaint.setColor(color);
		invalidate();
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
