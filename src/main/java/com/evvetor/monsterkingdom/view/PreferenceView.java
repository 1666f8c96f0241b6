/*
 * Inflates the preference layout into this LinearLayout and keeps its name label and toggle;
 * getSetting reports whether the toggle is checked.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evvetor.monsterkingdom.R;

public class PreferenceView extends LinearLayout {

	public int preferenceId;
	public TextView name;
	public ToggleButton toggle;

	public PreferenceView(Context context) {
		super(context);
		// Passing true attaches the inflated children directly under this view, so the two
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.preference, this, true);
		name = (TextView) findViewById(R.id.preferenceName);
		toggle = (ToggleButton) findViewById(R.id.toggleButton);
	}

	public boolean getSetting() {
		return toggle.isChecked();
	}
}
