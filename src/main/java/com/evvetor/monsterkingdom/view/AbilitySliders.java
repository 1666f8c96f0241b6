/*
 * A LinearLayout with a field for the current AbilitySlider, which starts as null.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class AbilitySliders extends LinearLayout {
	AbilitySlider current = null;
	
	public AbilitySliders(Context context) {
		super(context);
	}

	/**
	 * Its body is empty, so neither this layout nor that field changes.
	 */
	public void addSlider(AbilitySlider slider, ViewGroup parent) {
	}

}
