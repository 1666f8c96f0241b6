/*
 * A text button built in code: a vertical LinearLayout with a weightSum of 100 holds a top spacer
 * (weight 20) and an AutoResizeTextView label (weight 60). The background comes from the first
 * DefaultTextButton styleable attribute, or from wide_buttonblank when that attribute is absent. A
 * touch listener darkens the background and plays a hover sound on press, then restores the
 * background on release.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.DarkenOnTouch;

public class DefaultTextButton extends RelativeLayout {
    public AutoResizeTextView textView;
    protected View topSpacer;
    /**
     * Null when no background attribute was given. That decides whether pressing swaps drawables
     * or applies a colour filter.
     */
    Drawable defaultBackground;

    public DefaultTextButton(Context context) {
        super(context);
        init(context, null);
    }

    public DefaultTextButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DefaultTextButton(final Context context, final AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context, attrs);
    }

    @SuppressWarnings("deprecation")
    protected void resetBackground(Context context, final AttributeSet attrs) {
        // Without a custom background, the pressed and normal looks are two separate drawables.
        // mutate gives this button its own copy, so other users of the same drawable are not
        // affected.
        if (defaultBackground == null) {
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wide_buttonblank).mutate());
        } else {
            setBackgroundDrawable(defaultBackground);
            // Removes the darkening filter that darkenBackground put on the custom background.
            getBackground().setColorFilter(null);
        }
    }

    @SuppressWarnings("deprecation")
    protected void darkenBackground(Context context, final AttributeSet attrs) {
        if (defaultBackground == null) {
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wide_buttonblank_dim).mutate());
        } else {
            getBackground().setColorFilter(DarkenOnTouch.filter);
        }
    }

    protected void init(final Context context, final AttributeSet attrs) {
        // Index 0 is the first attribute declared in the DefaultTextButton styleable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DefaultTextButton);

        defaultBackground = a.getDrawable(0);

        String text = null;
        if (attrs != null) {
            // The label text is read straight from the android:text attribute of the XML.
            text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        }

        // In the layout editor, no spacer or label is built, so textView and topSpacer stay null
        // there.
        if (!isInEditMode()) {
            LinearLayout linLayout = new LinearLayout(context);
            LayoutParams relativeLP = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            linLayout.setLayoutParams(relativeLP);
            // The children's weights add up to 80 of 100, so the top 20% is spacer, the middle 60%
            // is label, and the bottom 20% stays empty.
            linLayout.setWeightSum(100);
            linLayout.setOrientation(LinearLayout.VERTICAL);

            topSpacer = new View(getContext());
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            llp.weight = 20;
            topSpacer.setLayoutParams(llp);
            linLayout.addView(topSpacer);


            textView = new AutoResizeTextView(context);
            textView.setText(text);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(40);
            llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            llp.weight = 60;
            llp.gravity = Gravity.CENTER;
            textView.setLayoutParams(llp);

            linLayout.addView(textView);

            addView(linLayout);
        }

        setPadding(6, 0, 6, 0);

        resetBackground(context, attrs);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only clickable buttons darken and play the sound.
                if (v.isClickable()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        darkenBackground(context, attrs);
                        MKMediaPlayer.getInstance().playSound(v.getContext(),  R.raw.hover);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        resetBackground(context, attrs);
                    }

                    // Redraws the view so the changed background shows right away.
                    v.postInvalidate();
                }

                // Returning false leaves the event to normal handling, so click listeners still
                // fire.
                return false;
            }
        });
    }

    /**
     * Needs textView, which is built only outside edit mode.
     */
    public void setText(String text) {
        textView.setText(text);
    }

}
