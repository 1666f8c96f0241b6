/*
 * Shows the user's friends, plus the user's own trainer, as a list of rows that can be sorted by
 * online state or by rating. Once the user trainer is ready, friendships are loaded through
 * gameInterface, or taken from the model cache when the list is already filled. remakeTable turns
 * them into trainers, and fillTable sorts those and rebuilds one FriendTableRow per trainer. The
 * sortOrder field is shared by the tab listeners, fillTable and each row's init, so it must be set
 * before rows are built. Posting a status through the dialog refreshes only the user's own row.
 */
package com.evvetor.monsterkingdom;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvetor.monsterkingdom.models.Friendship;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.WallPostDialog;
import com.evvetor.util.ZUtils;
import com.evvetor.views.ButtonWithAutohighlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendsActivity extends TrainerSpecificActivity implements WallPostDialog.WallPostDelegate {

	/**
	 * Holds the trainers on screen; remakeTable clears and refills it, and fillTable sorts it in
	 * place, so its order follows the last chosen tab.
	 */
	List<Trainer> myFriends = new ArrayList<Trainer>();

	LinearLayout table;
	/**
	 * Read by FriendTableRow.init when a row is inflated, so a change here shows only after
	 * fillTable rebuilds the rows.
	 */
	SortOrder sortOrder;
	enum SortOrder {
		Online, Rank
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends);
		table = (LinearLayout) findViewById(R.id.tableLayout1);
		TextView title = (TextView) findViewById(R.id.textView1);
		TextView onlineText = (TextView) findViewById(R.id.onlineText);
		TextView rankingText = (TextView) findViewById(R.id.rankingText);
		title.setTypeface(markerFelt);
		onlineText.setTypeface(markerFelt);
		rankingText.setTypeface(markerFelt);

		final ButtonWithAutohighlight onlineNowTab = (ButtonWithAutohighlight) findViewById(R.id.onlineButton);
		final ButtonWithAutohighlight rankingsTab = (ButtonWithAutohighlight) findViewById(R.id.rankingButton);

		onlineNowTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onlineNowTab.setImageResource(R.drawable.tabactive_left);
				rankingsTab.setImageResource(R.drawable.tabinactive_right);
				sortOrder = SortOrder.Online;
				// The whole table is rebuilt because whether the online icon or the rank number
				// shows is fixed when each row is inflated.
				fillTable();
			}
		});

		rankingsTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onlineNowTab.setImageResource(R.drawable.tabinactive_left);
				rankingsTab.setImageResource(R.drawable.tabactive_right);
				sortOrder = SortOrder.Rank;
				fillTable();
			}
		});
		
		// Online is the starting order, used by the first fillTable after friendships arrive.
		sortOrder = SortOrder.Online;
		
		ImageButton findButton = (ImageButton) findViewById(R.id.findButton);
		findButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new MonsterKingdomIntent(FriendsActivity.this,
						FindPlayerActivity.class));
			}
		});
	}

	/**
	 * Online trainers come first; within the same state, usernames sort with String.compareTo,
	 * which is case-sensitive. For example, online "bob" comes before offline "Al", and two
	 * offline trainers "Al" and "bob" give "Al" first.
	 */
	Comparator<Trainer> compareOnline = new Comparator<Trainer>() {

		@Override
		public int compare(Trainer a, Trainer b) {
			if (a.is_online == b.is_online) {
				return a.username.compareTo(b.username);
			} else {
				return a.is_online ? -1 : 1;
			}
		}
    };
    /**
     * Rating sorts descending because rhs is compared to lhs: ratings 1200 and 1500 put 1500
     * first. Ties keep their previous order since Collections.sort is stable.
     */
    Comparator<Trainer> compareRank = new Comparator<Trainer>() {

		@Override
		public int compare(Trainer lhs, Trainer rhs) {
			return Double.valueOf(rhs.rating).compareTo(lhs.rating);
		}
    };

	void fillTable() {
		// Falls back to the online order if sortOrder matches neither case.
		Comparator<Trainer> comp = compareOnline;
		if (sortOrder == SortOrder.Online) {
			comp = compareOnline;
		} else if (sortOrder == SortOrder.Rank) {
			comp = compareRank;
		}
		
		// Old rows are discarded first so repeated calls do not stack duplicate rows.
		table.removeAllViews();
		

		log("myfriends: " + myFriends.size());

		Collections.sort(myFriends,comp);
		log("myfriends: " + myFriends.size());
		// Rank numbers follow list position after sorting, starting at 1; in online order they are
		// still set, but init hides them.
		int rankNumber = 1;
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		for (Trainer trainer : myFriends) {
			FriendTableRow row = new FriendTableRow(FriendsActivity.this);
			// Each row gets a seventh of the display height by integer division, e.g. a 1280-pixel
			// display gives 182-pixel rows.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					 LinearLayout.LayoutParams.FILL_PARENT, 
					 display.getHeight()/7);
			// setTrainer must run before setRankNumber, because init inflates the layout that
			// contains rankText.
			row.setTrainer(trainer);
			row.setRankNumber(rankNumber++);
			row.setLayoutParams(params);
			table.addView(row);
		}
		
		table.postInvalidate();
					
	}

	/**
	 * One trainer's row, built by inflating the friendship layout into itself; the trainer is kept
	 * so didPost can find the user's own row.
	 */
	public class FriendTableRow extends LinearLayout {
		protected Trainer trainer;

		public FriendTableRow(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public FriendTableRow(Context context) {
			super(context);
		}
		
		public void setTrainer(Trainer trainer) {
			this.trainer = trainer;
			init();
		}
		
		public void setRankNumber(int n) {
			TextView rankText = (TextView) findViewById(R.id.rankText);
			rankText.setText(String.valueOf(n));
		}
		
		protected void updateTrainerStatus() {
			TextView statusText = (TextView) findViewById(R.id.statusText);
			// A null or empty status hides the text with GONE, so it takes no space in the row.
			if (trainer.status_message!= null && trainer.status_message.length() > 0) {
				statusText.setText(trainer.status_message);
				statusText.setVisibility(View.VISIBLE);
			} else {
				statusText.setVisibility(View.GONE);
			}
		}

		protected void init() {
			View layout = LayoutInflater.from(getContext()).inflate(R.layout.friendship, this, true);
			ImageView onlineImg = (ImageView) layout.findViewById(R.id.online);
			TextView rankText = (TextView) layout.findViewById(R.id.rankText);
			// In online order only the online icon can show; in rank order only the rank number
			// shows.
			if (sortOrder == SortOrder.Online) {
				if (trainer.is_online) {
					onlineImg.setVisibility(View.VISIBLE);
				} else {
					onlineImg.setVisibility(View.INVISIBLE);
				}
				rankText.setVisibility(View.INVISIBLE);
			} else if (sortOrder == SortOrder.Rank) {
				rankText.setVisibility(View.VISIBLE);
				onlineImg.setVisibility(View.INVISIBLE);
			}
			ImageView rankSymbol = (ImageView) layout
					.findViewById(R.id.ratingImage);
			// The drawable is looked up by a name built from the rank, e.g. rank 3 gives "rank_3".
			rankSymbol.setImageDrawable(ZUtils.getDrawableByName(getContext(), "rank_" + trainer.rank));
			TextView ratingText = (TextView) layout
					.findViewById(R.id.ratingText);
			// The cast truncates the rating, so 1499.9 shows as 1499.
			ratingText.setText(String.valueOf((int) trainer.rating));
			ratingText.setTypeface(markerFelt);
			TextView name = (TextView) layout.findViewById(R.id.nameText);
			name.setText(trainer.username);
			name.setTypeface(markerFelt);
			name.setOnClickListener(new ForwardListener(FriendsActivity.this,
					ProfileActivity.class, trainer.id));
			TextView status = (TextView) layout.findViewById(R.id.statusText);
			status.setText(trainer.status_message);
			status.setTypeface(typewriter);
			ButtonWithAutohighlight sparButton = (ButtonWithAutohighlight) layout
					.findViewById(R.id.sparButton);
			// The user's own row gets a change-status button that opens the wall post dialog.
			// Every other row opens that trainer's profile with "autoSpar" set.
			if (trainer.id == GameService.getUserTrainer().id) {
				sparButton.setImageResource(R.drawable.button_changestatus);
				sparButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WallPostDialog dialog = new WallPostDialog();
						showPopup(dialog, "WallPostDialog");
					}
				});
			} else {
				sparButton.setImageResource(R.drawable.button_spar);
				// The intent is built once per row and reused on every click.
				final MonsterKingdomIntent intent = intentForTrainer(
						FriendsActivity.this, ProfileActivity.class,
						trainer.id);
				intent.putExtra("autoSpar", true);
				sparButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						getContext().startActivity(intent);
					}
				});

			}
		}
	}

	@SuppressWarnings("unchecked")
	private void remakeTable(List<Friendship> friendships) {
		// The list is rebuilt from scratch, and the user's own trainer is appended so it is sorted
		// and ranked along with the friends.
		myFriends.clear();
		for (Friendship f: friendships) {
			myFriends.add(f.trainer);
		}
		myFriends.add(GameService.getUserTrainer());
		fillTable();
	}

	@Override
	protected void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();
		int playerId = GameService.getUserTrainer().id;
		// An empty list means a first load: friendships are fetched by the user's id while the
		// loading indicator shows. Otherwise the table is rebuilt from cached Friendship models.
		if (myFriends.size() == 0) {
			showLoading();
			gameInterface.loadFriendships(playerId,
					new UIGIResult() {

						@SuppressWarnings("unchecked")
						@Override
						public void successOnUiThread(Bundle data) {
							hideLoading();
							// The bundle carries friendship ids, which Model.loads turns into
							// Friendship objects.
							ArrayList<Friendship> fr = (ArrayList<Friendship>) Model.loads(Friendship.class, data.getIntegerArrayList("friendships"));
							remakeTable(fr);
						}
					});
		} else {
			List<Friendship> fr = Model.getCachedModels(Friendship.class);
			remakeTable(fr);
		}
	}

	@Override
	public void didPost(String text, final WallPostDialog dialog) {
		showLoading();
		try {
			gameInterface.setTrainerStatus(text, new UIGIResult() {
				@Override
				protected void successOnUiThread(Bundle result) {
					hideLoading();
					// Scans the rows for the user's own trainer and refreshes only its status
					// text, stopping at the first match.
					for (int i = 0; i < table.getChildCount(); ++i) {
						if (table.getChildAt(i) instanceof FriendTableRow) {
							FriendTableRow friendTableRow = (FriendTableRow) table.getChildAt(i);
							if (friendTableRow.trainer.id == GameService.getUserTrainer().id) {
								friendTableRow.updateTrainerStatus();
								break;
							}
						}
					}
					// The dialog stays open until the status call succeeds.
					dialog.dismiss();
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
