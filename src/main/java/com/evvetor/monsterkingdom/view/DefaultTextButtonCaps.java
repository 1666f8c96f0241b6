/*
 * A DefaultTextButton whose top spacer weight is 25 instead of 20. This moves the label lower and
 * leaves 15 of the 100 weight as empty space at the bottom.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DefaultTextButtonCaps extends DefaultTextButton {
    public DefaultTextButtonCaps(Context context) {
        super(context);
        init(context, null);
    }

    public DefaultTextButtonCaps(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DefaultTextButtonCaps(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Runs the parent's init first so topSpacer exists before its weight is changed.
     */
    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        // The cast holds because the parent gave topSpacer LinearLayout parameters.
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)topSpacer.getLayoutParams();
        llp.weight = 25;
        topSpacer.setLayoutParams(llp);
    }
}
