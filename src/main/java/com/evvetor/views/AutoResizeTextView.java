/*
 * Keeps text fitting in two stages. A text change only marks the view dirty; the next layout pass
 * shrinks the size in 2-pixel steps, testing each with a StaticLayout, before the TextView lays
 * out. The setTextSize override records the requested size, while the shrinking calls the
 * superclass setter, so resetTextSize can undo it.
 */
package com.evvetor.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text (down to minTextSize) until it fits its bounds; the text keeps a
 * default shadow unless it is disabled.
 */
public class AutoResizeTextView extends TextView {
	protected float textSize;
	/**
	 * Compared with getTextSize values, so this bound is in pixels.
	 */
	protected float minTextSize = 20;
	protected boolean needsResize = true;
	protected boolean shadowDisabled = false;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textSize = getTextSize();
		resetShadow();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		textSize = getTextSize();
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
	}

	/** Restores the text size set before any resizing. */
	public void resetTextSize() {
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	public void setShadowDisabled(boolean disabled) {
		shadowDisabled = disabled;
		resetShadow();
	}

	public void resetShadow() {
		if (shadowDisabled) {
			setShadowLayer(0, 0, 0, 0);
		} else {
			setShadowLayer(2, 2, 2, Color.BLACK);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// Nothing is measured here; the size is recalculated at the next layout, when the bounds
		// are known. Because resizeText starts from the current size, text that later gets shorter
		// is not enlarged again unless resetTextSize is called first.
		needsResize = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || needsResize) {
			resizeText();
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/** Shrinks the current text size until the text fits the view's width, height and maxLines. */
	public void resizeText() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		CharSequence text = getText();
		// Before the first layout the bounds are zero, so the method returns here and needsResize
		// stays true for the next pass.
		if (width <= 0 || height <= 0 || text.length() == 0) {
			return;
		}
		float size = getTextSize();
		while (size > minTextSize && !fits(text, size, width, height)) {
			// Example: at 31px with a minimum of 20, the trials run 29, 27, ..., 21, then stop at
			// 20. The floor of 20 is kept even if the text still overflows.
			size = Math.max(size - 2, minTextSize);
		}
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		needsResize = false;
	}

	protected boolean fits(CharSequence text, float size, int width, int height) {
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		int maxLines = getMaxLines();
		// A negative maxLines means no line limit. Line spacing and font padding are taken from
		// this TextView, so the test matches how the text will actually draw.
		return layout.getHeight() <= height && (maxLines < 0 || layout.getLineCount() <= maxLines);
	}
}
