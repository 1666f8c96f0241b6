/*
 * OnTouchListener that puts the shared gray multiply filter on its drawable on ACTION_DOWN and
 * clears it on ACTION_UP or ACTION_CANCEL. It invalidates the view after every event, including
 * moves.
 */
package com.evvetor.views;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/** Darkens a drawable while its view is touched; the touch still reaches the view's click listener. */
public class DarkenOnTouch implements View.OnTouchListener {
	/**
	 * Public and static, so ButtonWithAutohighlight uses the same filter instance.
	 */
	public static ColorFilter filter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
	protected Drawable drawable;

	public DarkenOnTouch(Drawable drawable) {
		this.drawable = drawable;
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			drawable.setColorFilter(filter);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			drawable.clearColorFilter();
		}
		v.invalidate();
		// Returning false leaves the event unconsumed, so the view's own touch handling, and with
		// it the click, still runs.
		return false;
	}
}
