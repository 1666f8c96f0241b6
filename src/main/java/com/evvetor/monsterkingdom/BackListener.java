/*
 * Click listener that goes back to another activity, HomeScreenActivity unless a target class is
 * given, using FLAG_ACTIVITY_CLEAR_TOP so activities above an existing instance of the target are
 * finished.
 */
package com.evvetor.monsterkingdom;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;

public class BackListener implements View.OnClickListener {

	private Activity from;
	private Class to = HomeScreenActivity.class;

	public BackListener(Activity from) {
		this.from = from;
	}

	public BackListener(Activity from, Class to) {
		this.from = from;
		this.to = to;
	}

	@Override
	public void onClick(View v) {
		Intent i = new MonsterKingdomIntent(from, to);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(i);
	}

}
