package com.evvetor.monsterkingdom.view;

import android.graphics.Typeface;

/**
 * For views whose shown state comes from outside containers and must be refreshed on request.
 */
public interface UpdatableTextView {

    /**
     * Asks the view to update itself and change any state it might rely on external containers to update. Passing in the
     * new typeface is for convenience and any {@link TextView} handlers should respect it if you would like to change
     * the typeface.
     * @param typeface the new typeface you can apply to your view
     */
    public void update(Typeface typeface);
}
