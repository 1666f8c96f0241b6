/*
 * Shows a leaderboard screen with two tabs: the ranks around the user's own place, and the top
 * trainers. Each tab issues a request through the game interface, and a shared callback rebuilds
 * the list from the returned trainer ids. Each trainer becomes a fixed-height row, and a "..."
 * placeholder row marks each jump in rank numbering. The first list (my rank) loads once the
 * user's trainer is ready. `currentView` records which list was last requested, so later ready
 * callbacks do not load again.
 */
package com.evvetor.monsterkingdom;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.IGameInterface;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.ButtonWithAutohighlight;

public class TopTrainersActivity extends BaseActivity {
	TopTrainersView currentView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.top_trainers);

        ImageView[] toColor = {
                (ImageView) findViewById(R.id.topTrainersIndicator),
                (ImageView) findViewById(R.id.myRankIndicator),
        };
        
        // Tint the tab indicators by adding the green channel into red
        for (ImageView image: toColor) {
        	// The first matrix row sets red to red plus green, and the other rows pass their
        	// channels through unchanged, so a pure green pixel (0,255,0) comes out yellow
        	// (255,255,0).
        	image.setColorFilter(
        			new ColorMatrixColorFilter(
        					new ColorMatrix(
        							new float[]{
        									1.0F, 1.0F, 0.0F, 0.0F, 0.0F,
        									0.0F, 1.0F, 0.0F, 0.0F, 0.0F,
        									0.0F, 0.0F, 1.0F, 0.0F, 0.0F,
        									0.0F, 0.0F, 0.0F, 1.0F, 0.0F,
        							}
        							)
        					)
        			);
        }
	}
	
	/**
	 * Builds a 2px white divider for the row's FrameLayout; gravity pins it to the right edge or
	 * the bottom.
	 */
	private View makeWhiteLine(int width, int height, int gravity) {
		View v = new View(this);
		v.setBackgroundColor(0xffffffff);
		LayoutParams lp = new LayoutParams(width, height);
		lp.gravity = gravity;
		v.setLayoutParams(lp);
		return v;
	}
	
	/**
	 * Builds one leaderboard row with four columns: rank number, rank badge, rating and username,
	 * weighted 1:1:2:4 out of 8. A null trainer gives a placeholder row that shows "..." and has
	 * no badge.
	 */
	private View makeEntry(final Trainer trainer) {
		FrameLayout entry = new FrameLayout(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Highlights the row with half-transparent green when it belongs to the logged-in trainer.
		if (trainer != null && trainer.id == GameService.getUserTrainer().id) {
			entry.setBackgroundColor(0x7f00ff00);
		}
		
		LinearLayout interior = new LinearLayout(this);
		interior.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		FrameLayout fl = new FrameLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		fl.setLayoutParams(lp);

		AutoResizeTextView ranking = new AutoResizeTextView(this);
		if (trainer != null) {
			// `trainer.index` is zero-based, so index 0 shows as rank 1.
			ranking.setText(String.valueOf(trainer.index + 1));
		} else {
			ranking.setText("...");	
		}
		ranking.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ranking.setGravity(Gravity.CENTER);
		fl.addView(ranking);
		
		fl.addView(makeWhiteLine(2, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		
		interior.addView(fl);

		ImageView rankImg = new ImageView(this);
		if (trainer != null) {
			rankImg.setImageDrawable(ZUtils.getDrawableByName(this, "rank_"+trainer.getRank()));
		}
		lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		rankImg.setLayoutParams(lp);
		interior.addView(rankImg);

		ranking = new AutoResizeTextView(this);
		if (trainer != null) {
			ranking.setText(String.valueOf((int) trainer.rating));
		} else {
			ranking.setText("...");	
		}
		lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		lp.weight = 2;
		ranking.setLayoutParams(lp);
		ranking.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		interior.addView(ranking);
		
		ranking = new AutoResizeTextView(this);
		ranking.setMaxLines(1);
		if (trainer != null) {
			ranking.setText(trainer.username);
		} else {
			ranking.setText("...");
		}
		lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		lp.weight = 4;
		ranking.setLayoutParams(lp);
		ranking.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		interior.addView(ranking);
		
		entry.addView(interior);
		entry.addView(makeWhiteLine(LayoutParams.MATCH_PARENT, 2, Gravity.BOTTOM));
		
		// Every row is one seventh of the display height; the scroll offset in result() relies on
		// this same height.
		entry.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, display.getHeight()/7));
		entry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Placeholder rows have no trainer to open
				if (trainer == null) {
					return;
				}
				MonsterKingdomIntent intent = TrainerSpecificActivity.intentForTrainer(TopTrainersActivity.this, ProfileActivity.class, trainer.id);
				startActivity(intent);
			}
		});
		return entry;
	}
	
	/**
	 * Callback shared by both tabs; scrollToMe is true only for the my-rank request, so only that
	 * list scrolls to the user's row.
	 */
	private UIGIResult result(final boolean scrollToMe) {
		return new UIGIResult() {

			@Override
			protected void successOnUiThread(Bundle result) {
				hideLoading();
				LinearLayout entries = (LinearLayout) findViewById(R.id.linearLayout1);
				// Clears the previous tab's rows so the new response replaces the list rather than
				// appending to it.
				entries.removeAllViews();
				int previndex = -1;
				// index counts rows added, placeholders included, so it matches the row's position
				// in the layout; previndex starts at -1 so a list beginning at trainer index 0
				// needs no leading placeholder.
				int index = -1;
				int meIndex = -1;
				for (Integer id: result.getIntegerArrayList("trainer_ids")) {
					index++;
					Trainer trainer = Model.load(Trainer.class, id);
					// Insert a placeholder row where ranks are skipped
					if (previndex + 1 != trainer.index) {
						entries.addView(makeEntry(null));
						// Example: trainer indexes 0, 1, 2 then 10 give rows 0-2, a placeholder at
						// row 3 and the index-10 trainer at row 4. A list whose first trainer has
						// index 5 starts with a placeholder.
						index++;
					}
					previndex = trainer.index;
					entries.addView(makeEntry(trainer));
					if (scrollToMe && trainer.id == GameService.getUserTrainer().id) {
						meIndex = index;
					}
				}
				if (meIndex != -1) {
					final ScrollView scroll = (ScrollView) findViewById(R.id.scrollView1);
					final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					final int fMeIndex = meIndex;
						// Posted so the scroll runs after the new rows have been laid out.
						// Scrolling to row 4 moves down four row heights, display height times 4
						// divided by 7.
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, display.getHeight() * fMeIndex / 7);
							}
						});
				}
			}
			
		};
	}
	
	private void loadMyRank(IGameInterface gi) {
		try {
			showLoading();
			gi.loadLeaderboard(result(true));
			// Set only after the request is sent; on RemoteException the loading indicator is
			// hidden and currentView keeps its old value.
			currentView = TopTrainersView.MY_RANK;
		} catch (RemoteException e) {
			hideLoading();
			e.printStackTrace();
		}
	}
	
	private void loadTopTrainers(IGameInterface gi) {
		try {
			showLoading();
			gi.loadTopTrainers(result(false));
			currentView = TopTrainersView.TOP_TRAINERS;
		} catch (RemoteException e) {
			hideLoading();
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();
		
		// Only the first ready callback loads a list; later callbacks just rebind the tab buttons.
		if (currentView == null) {
			loadMyRank(gameInterface);
		}
		
		final ButtonWithAutohighlight myRankButton = (ButtonWithAutohighlight) findViewById(R.id.myRankButton);
		final ButtonWithAutohighlight topTrainersButton = (ButtonWithAutohighlight) findViewById(R.id.topTrainersButton);
		final ImageView myRankIndicator = (ImageView) findViewById(R.id.myRankIndicator);
		final ImageView topTrainersIndicator= (ImageView) findViewById(R.id.topTrainersIndicator);
		myRankButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMyRank(gameInterface);
				// Tab images and indicators switch right away, whether or not the request could be
				// sent.
				myRankButton.setImageResource(R.drawable.tabactive_left);
				topTrainersButton.setImageResource(R.drawable.tabinactive_right);
				myRankIndicator.setVisibility(View.VISIBLE);
				topTrainersIndicator.setVisibility(View.INVISIBLE);
			}
		});
		topTrainersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadTopTrainers(gameInterface);
				myRankButton.setImageResource(R.drawable.tabinactive_left);
				topTrainersButton.setImageResource(R.drawable.tabactive_right);
				myRankIndicator.setVisibility(View.INVISIBLE);
				topTrainersIndicator.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	protected void setBackgroundImage() {
		super.setBackgroundImage();
		getBackground().setImageResource(R.drawable.battleselect_bg);
	}
	
	/**
	 * Records which list was last requested; null means nothing has loaded yet.
	 */
	protected static enum TopTrainersView {
		MY_RANK,
		TOP_TRAINERS,
	}
}
