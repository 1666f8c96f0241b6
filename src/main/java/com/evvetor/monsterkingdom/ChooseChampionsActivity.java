/*
 * Shows the champion selection layout, and the ready button moves on to BattleActivity through a
 * ForwardListener.
 */
package com.evvetor.monsterkingdom;

import android.os.Bundle;

public class ChooseChampionsActivity extends StatusBarActivity {

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.choose_champions);

		findViewById(R.id.readyButton).setOnClickListener(new ForwardListener(this, BattleActivity.class));
	}
}
