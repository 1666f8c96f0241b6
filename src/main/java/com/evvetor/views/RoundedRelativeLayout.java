/*
 * Reads the fill color, stroke color, radius and inset from the RoundedView attributes once in the
 * constructor. onDraw then paints the filled rounded rectangle and a 2-pixel outline over it.
 * RoundedHeaderView reuses these paints, rect, radius and padding to draw its own shape.
 */
package com.evvetor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evvetor.monsterkingdom.R;

/** RelativeLayout drawn as a filled, outlined rounded rectangle (RoundedView attrs), inset by padding. */
public class RoundedRelativeLayout extends RelativeLayout {
	public Paint interiorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public float radius;
	protected float padding;
	protected RectF rect = new RectF();

	public RoundedRelativeLayout(Context context) {
		this(context, null);
	}

	public RoundedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedView);
		interiorPaint.setColor(a.getColor(R.styleable.RoundedView_fillColor, Color.WHITE));
		// The outline defaults to transparent, so it only shows when strokeColor is set.
		outlinePaint.setColor(a.getColor(R.styleable.RoundedView_strokeColor, Color.TRANSPARENT));
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(2);
		// The default radius is 10 dp converted to pixels, for example 20 on a screen with density
		// 2.
		radius = a.getDimension(R.styleable.RoundedView_radius, 10 * getResources().getDisplayMetrics().density);
		padding = a.getDimension(R.styleable.RoundedView_padding, 0);
		a.recycle();
		// ViewGroups skip onDraw by default; without this call, the rounded background would never
		// be drawn.
		setWillNotDraw(false);
	}

	public void setFillColor(int color) {
		interiorPaint.setColor(color);
		invalidate();
	}

	public int getFillColor() {
		return interiorPaint.getColor();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(padding, padding, getWidth() - padding, getHeight() - padding);
		canvas.drawRoundRect(rect, radius, radius, interiorPaint);
		canvas.drawRoundRect(rect, radius, radius, outlinePaint);
	}
}
