package com.evvetor.monsterkingdom.view;

import android.graphics.Typeface;

/**
 * This interface can be implemented on views to support typeface changing.
 */
public interface TypefacableTextView {

    /**
     * Set the typeface of this view, performing any additional actions you might want.
     * @param tf
     */
    public void typeface(Typeface tf);
}
