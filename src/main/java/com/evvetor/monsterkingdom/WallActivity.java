/*
 * Shows a trainer's wall, or a wall-to-wall thread between that trainer and the user, as a list of
 * entries. It lets the user post to the wall, and delete entries on their own wall. Loading starts
 * only in onUserTrainerReady, which reads the trainer id and mode from the intent; the service
 * replies with entry ids that become WallEntry models in the shared entries list. The adapter
 * reads that list directly, so after each load, post or delete the list view is invalidated rather
 * than notified. A delete starts from a context menu whose row view is kept in toDelete until the
 * server answers.
 */
package com.evvetor.monsterkingdom;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.models.WallEntry;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.view.WallEntryView;
import com.evvetor.monsterkingdom.view.WallPostDialog;
import com.evvetor.views.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;

public class WallActivity extends BaseActivity implements WallPostDialog.WallPostDelegate
{
	public static final String TAG = "WallActivity";
	public static final String TRAINER_ID = "trainer_id";
	public static final String WALL_TO_WALL = "wall_to_wall";
	public static final String DELETED_ID = "deleted_id";

	/**
	 * Trainer whose wall is shown; stays 0 until onUserTrainerReady reads it from the intent.
	 */
	int recipientId;
	boolean wallToWall;

	/**
	 * Replaced as a whole by every load or post response; the adapter's count and rows are read
	 * straight from this list.
	 */
	List<WallEntry> entries = new ArrayList<WallEntry>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.wall);
		ListView entriesLayout = (ListView) findViewById(R.id.entriesLayout);
		// The adapter keeps no observers, so later changes to entries appear only through
		// invalidateViews calls.
		entriesLayout.setAdapter(new WallEntriesAdapter());
		
		ImageButton postButton = (ImageButton)this.findViewById(R.id.postButton);
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WallPostDialog dialog = new WallPostDialog();
				// The dialog reports the typed message back through didPost, because this activity
				// implements its delegate.
				WallActivity.this.showPopup(dialog, "WallPostDialog");
			}
		});
	}

	/**
	 * Row view on which the context menu was last opened; the delete handler and its fade
	 * animation read it after the server replies.
	 */
	WallEntryView toDelete;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Context menus are registered only for WallEntryView rows in getView, so this cast holds.
		this.toDelete= (WallEntryView)v;
		
		super.onCreateContextMenu(menu, v, menuInfo);
		this.getMenuInflater().inflate(R.menu.wall_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case R.id.delete:
			{
				this.showLoading();
				// Captured as final so the animation callback removes this same entry even if
				// toDelete changes meanwhile.
				final WallEntry wallEntry = this.toDelete.wallEntry;
				
				try
				{
					this.gameInterface.deleteWall(wallEntry.id, new UIGIResult() {
						@Override
						protected void successOnUiThread(Bundle results) {
							WallActivity.this.hideLoading();
							final ListView listView = (ListView)WallActivity.this.findViewById(R.id.entriesLayout);
							final WallEntriesAdapter adapter = (WallEntriesAdapter)listView.getAdapter();
							final List<WallEntryView> views = adapter.getWallEntryViews();
							
							// The row fades over 800 ms, and the entry leaves the list only when
							// the fade ends, so the row stays visible while it animates.
							AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
						    fade.setDuration(800);
						    fade.setAnimationListener(new Animation.AnimationListener() {
						        @Override
						        public void onAnimationStart(Animation animation) {
						        }
						        @Override
						        public void onAnimationRepeat(Animation animation) {
						        }
						        @Override
						        public void onAnimationEnd(Animation animation) {
						        	WallActivity.this.entries.remove(wallEntry);
						        	views.remove(WallActivity.this.toDelete);
						        	// Redraws the rows so the shorter entries list takes effect.
						        	listView.invalidateViews();
						        }
						    });
						    WallActivity.this.toDelete.startAnimation(fade);
						}
		            });
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}

				// The delete item is consumed even when the remote call throws.
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	
	@Override
	protected void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();
		this.showLoading();
		Intent intent = this.getIntent();

		// A missing extra gives 0.
		this.recipientId = intent.getIntExtra(TRAINER_ID, 0);
		
		this.wallToWall = intent.getBooleanExtra(WALL_TO_WALL, false);
		// On the user's own wall the post button is hidden and disabled; isMyWall applies the same
		// id test to row buttons and the delete menu.
		if (this.recipientId == GameService.getUserTrainer().id) {
			ImageButton postButton = (ImageButton)this.findViewById(R.id.postButton);
			postButton.setVisibility(View.INVISIBLE);
			postButton.setClickable(false);
		}
		
		if (this.wallToWall)
		{

			// Wall-to-wall mode asks for entries exchanged between the recipient and the user;
			// otherwise only the recipient's wall is loaded.
			this.gameInterface.loadWallToWallEntries(this.recipientId, GameService.getUserTrainer().id, new UIGIResult() {
				@Override
				protected void successOnUiThread(Bundle results) {
					WallActivity.this.hideLoading();
		            // The reply carries entry ids under "entries"; Model.loads turns them into
		            // WallEntry models.
		            ArrayList<Integer> entryIds = results.getIntegerArrayList("entries");
	                WallActivity.this.entries = (List<WallEntry>) Model.loads(WallEntry.class, entryIds);
	                WallActivity.this.update();
				}
            });
		} else
		{
			this.gameInterface.loadWallEntries(this.recipientId, new UIGIResult() {
				@Override
				protected void successOnUiThread(Bundle results) {
					WallActivity.this.hideLoading();
		            ArrayList<Integer> ids = results.getIntegerArrayList("entries");
		            WallActivity.this.entries = (List<WallEntry>) Model.loads(WallEntry.class, ids);

		            WallActivity.this.update();
				}
            });
		}
	}
	
	/**
	 * Sets the title from mode and recipient, then redraws the list; for username X, wall-to-wall
	 * gives "Wall-to-Wall with X", the user's own wall gives "Your Wall", any other gives "X's
	 * Wall".
	 */
	protected void update()
	{
		Trainer recipient = Model.load(Trainer.class, this.recipientId);
		
		AutoResizeTextView nameLabel = (AutoResizeTextView)this.findViewById(R.id.nameLabel);
		// wallToWall is tested first, so it wins even when the recipient is the user.
		if (this.wallToWall)
		{
			nameLabel.setText(String.format("Wall-to-Wall with %s", recipient.username));
		} else if (recipient.id == GameService.getUserTrainer().id)
		{
			nameLabel.setText("Your Wall");
		} else
		{
			nameLabel.setText(String.format("%s's Wall", recipient.username));
		}

		// Resized after the text changes so the label fits the new string.
		nameLabel.resizeText();
		nameLabel.setVisibility(View.VISIBLE);
		
		if (this.entries != null)
		{
			ListView entriesLayout = (ListView) findViewById(R.id.entriesLayout);
			entriesLayout.invalidateViews();
		}
	}

	/**
	 * Hand-written ListAdapter over entries; getItem returns null and getItemId 0 for every
	 * position, so rows carry their entry only inside WallEntryView.
	 */
	class WallEntriesAdapter implements ListAdapter
	{
		/**
		 * Handed to the delete handler, which removes the deleted row from it.
		 */
		ArrayList<WallEntryView> wallEntryViews = new ArrayList<WallEntryView>();
		
		public List<WallEntryView> getWallEntryViews()
		{
			return this.wallEntryViews;
		}
		
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			return WallActivity.this.entries.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WallEntryView wallEntryView;
			
			// With a single view type any recycled row fits; setWallEntry rebinds it to the new
			// position.
			if (convertView != null)
			{
				wallEntryView = (WallEntryView)convertView;
			} else
			{
				wallEntryView = new WallEntryView(WallActivity.this.getBaseContext());
			}
			
			wallEntryView.setWallEntry(WallActivity.this.entries.get(position));
			// Row buttons and the context menu are enabled only when the wall is the user's own.
			wallEntryView.showButtons(WallActivity.this.isMyWall());
			if (WallActivity.this.isMyWall())
			{
				WallActivity.this.registerForContextMenu(wallEntryView);	
			}
			
			return wallEntryView;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			// Reports non-empty even when entries has no items.
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}

	protected boolean isMyWall()
	{
		return this.recipientId == GameService.getUserTrainer().id;
	}
	
	/**
	 * Posts the message to the recipient in the current mode; the reply's full id list replaces
	 * entries, and the dialog closes with an alert only on success, so it stays open when the call
	 * fails.
	 */
	@Override
	public void didPost(String message, final WallPostDialog dialog) {
		
		this.showLoading();
		
		
		try
		{
			this.gameInterface.postWallEntry(this.recipientId, message, this.wallToWall, new UIGIResult() {

				@Override
				protected void successOnUiThread(Bundle results) {
					WallActivity.this.hideLoading();
		            ArrayList<Integer> ids = results.getIntegerArrayList("entries");
		            WallActivity.this.entries = (List<WallEntry>) Model.loads(WallEntry.class, ids);

		            WallActivity.this.update();
		            dialog.dismiss();
		            WallActivity.this.showAlert("Message posted!");
				}
            });
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}
