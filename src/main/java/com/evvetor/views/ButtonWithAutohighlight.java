/*
 * Overrides setPressed, which the framework calls as a press starts and ends. The image gets
 * DarkenOnTouch's shared gray multiply filter while pressed; releasing clears every color filter
 * on the image, including any set elsewhere.
 */
package com.evvetor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** ImageButton whose image darkens while it is pressed. */
public class ButtonWithAutohighlight extends ImageButton {
	public ButtonWithAutohighlight(Context context) {
		super(context);
	}

	public ButtonWithAutohighlight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (pressed) {
			setColorFilter(DarkenOnTouch.filter);
		} else {
			clearColorFilter();
		}
	}
}
