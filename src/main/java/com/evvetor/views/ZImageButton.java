package com.evvetor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** ImageButton that shows itself dimmed while it is not clickable. */
public class ZImageButton extends ImageButton {
	public ZImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		setAlpha(clickable ? 1f : 0.5f);
	}
}
