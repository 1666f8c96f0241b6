/*
 * Battle menu screen whose three buttons each open another activity through a ForwardListener: the
 * arena launcher, the training arena and the challenge picker, with their labels in the marker
 * felt font.
 */
package com.evvetor.monsterkingdom;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

public class BattleSelectActivity extends StatusBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.battleselect);
		
		// The font is loaded from the app's assets each time this screen is created.
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/markerfeltnormal.ttf");
		((TextView)findViewById(R.id.arenaText)).setTypeface(tf);
		((TextView)findViewById(R.id.practiceText)).setTypeface(tf);
		((TextView)findViewById(R.id.challengesText)).setTypeface(tf);
		
		findViewById(R.id.arenaButton).setOnClickListener(new ForwardListener(this, ArenaLauncherActivity.class));
		findViewById(R.id.practiceButton).setOnClickListener(new ForwardListener(this, TrainingArenaActivity.class));
		findViewById(R.id.challengesButton).setOnClickListener(new ForwardListener(this,ChallengePickerActivity.class));
	}
	/**
	 * Runs the base setup first, then swaps in this screen's own background image.
	 */
	@Override
	protected void setBackgroundImage() {
		super.setBackgroundImage();
		this.getBackground().setImageResource(R.drawable.battleselect_bg);
	}
	
}
