/*
 * Shows one toggle row per preference and sends back only the ones the user changed. onCreate
 * builds the layout and shows the loading indicator. Once the user's trainer is ready,
 * loadTrainerPreferences runs, and its callback fills the list and records each starting setting
 * in previousPreferences. The done button compares each row against that map and sends the changed
 * rows in one setTrainerPreferences call. When nothing changed, it closes the screen at once.
 */
package com.evvetor.monsterkingdom;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Preference;
import com.evvetor.monsterkingdom.models.TrainerPreference;
import com.evvetor.monsterkingdom.view.PreferenceView;
import com.evvetor.monsterkingdom.view.ZDialog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PreferencesActivity extends BaseActivity {
	/**
	 * Maps each preference id to its setting when the rows were built. It is filled only after the
	 * load callback runs, and the done button reads it to detect changes.
	 */
	private HashMap<Integer, Boolean> previousPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/markerfeltnormal.ttf");

		// Applies the marker font to the heading label; more labels can be added to this array to
		// share the font.
		for (TextView view : new TextView[] { (TextView) findViewById(R.id.textView1) }) {
			view.setTypeface(tf);
		}

		ImageButton doneButton = (ImageButton) findViewById(R.id.doneButton);

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();

				// Each changed preference becomes a Bundle with preference_id and setting, and the
				// whole list is sent as one serializable extra.
				LinkedList<Bundle> preferences = new LinkedList<Bundle>();
				ViewGroup preferenceLayout = (ViewGroup) findViewById(R.id.preferenceLayout);

				for (int i = 0; i < preferenceLayout.getChildCount(); i++) {
					View view = preferenceLayout.getChildAt(i);

					// Only PreferenceView children carry a preference; any other child of the
					// layout is skipped.
					if (view instanceof PreferenceView) {
						PreferenceView preferenceView = (PreferenceView) view;

						// Only send the preferences whose setting changed since loading
						if (previousPreferences.get(preferenceView.preferenceId) != preferenceView.getSetting()) {
							Bundle preference = new Bundle();

							preference.putInt("preference_id", preferenceView.preferenceId);
							preference.putBoolean("setting", preferenceView.getSetting());

							preferences.add(preference);
						}
					}
				}

				// With no changes, no remote call is made and the screen closes straight away.
				if (preferences.size() > 0) {
					Bundle params = new Bundle();

					params.putSerializable("preferences", preferences);

					try {
						gameInterface.setTrainerPreferences(params, new UIGIResult() {
							@Override
							protected void successOnUiThread(Bundle result) {
								hideLoading();
							}
						});
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					hideLoading();
					finish();
				}
			}
		});

		// The indicator stays visible until the preference load callback hides it.
		showLoading();
	}

	@Override
	protected void setBackgroundImage() {
		super.setBackgroundImage();

		getBackground().setImageResource(R.drawable.classroom);
	}

	@Override
	public void didClosePopup(ZDialog popup) {
		super.didClosePopup(popup);

		// Closing any popup also closes this screen.
		finish();
	}

	@Override
	protected void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();

		gameInterface.loadTrainerPreferences(new UIGIResult() {
			@Override
			protected void successOnUiThread(Bundle result) {
				hideLoading();

				previousPreferences = new HashMap<Integer, Boolean>();

				ViewGroup preferenceLayout = (ViewGroup) findViewById(R.id.preferenceLayout);
				List<Preference> preferences = Model.allContent(PreferencesActivity.this, Preference.class);

				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				// Each row gets a fifth of the display height; for example, an 800 px display
				// gives rows of 160 px, so about five rows fit on screen.
				int height = (int) (display.getHeight() / 5f);

				for (Preference preference : preferences) {
					PreferenceView preferenceView = new PreferenceView(PreferencesActivity.this);

					preferenceView.name.setText(preference.name);
					preferenceView.preferenceId = preference.id;

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
							height);

					preferenceView.setLayoutParams(lp);

					// The stored setting both checks the toggle and becomes the baseline that the
					// done button compares against.
					boolean set = TrainerPreference.settingForKey(PreferencesActivity.this, preference.id);
					previousPreferences.put(preference.id, set);

					preferenceView.toggle.setChecked(set);

					preferenceLayout.addView(preferenceView);
				}
			}
		});
	}
}
