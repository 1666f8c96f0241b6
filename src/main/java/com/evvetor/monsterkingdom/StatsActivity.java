/*
 * Shows a trainer's stats as a table. Once the trainer is ready, it asks loadStats for trainer.id.
 * On success it appends, for each returned section, a black title row followed by one row per line
 * of text.
 */
package com.evvetor.monsterkingdom;

import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

public class StatsActivity extends TrainerSpecificActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats);
		
		TextView title = (TextView) findViewById(R.id.textView1);
		
		// trainer can be null at this point; the layout's own title text then stays.
		if (trainer != null)
			title.setText(trainer.username+"'s Stats");
		
		title.setTypeface(markerFelt);
	}
	
	@Override
	protected void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();
		
		// The loading indicator is hidden as soon as the stats arrive, before the rows are built.
		showLoading();
		gameInterface.loadStats(trainer.id, new UIGIResult() {
			@Override
			public void successOnUiThread(Bundle result) {
				hideLoading();
				
				TableLayout table = (TableLayout) findViewById(R.id.tableLayout1);
				// Each Bundle is one section, with a title string and a contents string list; rows
				// are appended in list order.
				List<Bundle> stats = result.getParcelableArrayList("stats");
				
				for(Bundle section : stats) {
					String title = section.getString("title");
					
					TableRow tr = new TableRow(StatsActivity.this);
					tr.setBackgroundColor(Color.BLACK);
					TextView titleText = new TextView(StatsActivity.this);
					titleText.setTypeface(markerFelt);
					titleText.setTextColor(Color.WHITE);
					titleText.setText(title);
					TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
					titleText.setLayoutParams(lp);
					tr.addView(titleText);
					TableLayout.LayoutParams tableparams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Section title rows get a 24-pixel top margin to set sections apart; content
					// rows get 8 pixels.
					tableparams.topMargin = 24;
					tr.setLayoutParams(tableparams);
					table.addView(tr);
					
					// One LayoutParams instance is shared by every content row of this section.
					tableparams = new TableLayout.LayoutParams();
					tableparams.topMargin = 8;
					
					List<String> contents = section.getStringArrayList("contents");
					for (String line : contents) {
						TableRow tr1 = new TableRow(StatsActivity.this);
						TextView lineText = new TextView(StatsActivity.this);
						lineText.setTypeface(typewriter);
						lineText.setTextColor(Color.BLACK);
						lineText.setText(line);
						TableRow.LayoutParams lp1 = new TableRow.LayoutParams();
						lp1.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
						lp1.leftMargin = 8;
						lineText.setLayoutParams(lp1);
						tr1.addView(lineText);
						tr1.setLayoutParams(tableparams);
						
						table.addView(tr1);
					}
				}
			}
		});
	}
}
