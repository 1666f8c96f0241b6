/*
 * Shows buyable entries in a horizontal gallery split across three tabs: rewards, items with an
 * ability_id of zero or less, and charms with an ability_id above zero. Selecting an entry fills a
 * details panel, and the buy and sell buttons act on the gallery's current selection through
 * gameInterface. The tab listeners swap the gallery's adapter and update the shared previousTab,
 * which drives the tab highlight and also tells presentTutorial which tab is open. Buy and sell
 * handlers are attached only in onUserTrainerReady, and their success callbacks refresh the
 * details panel. When launched with CLOSE_AFTER_PURCHASE, a successful purchase returns the server
 * result under PURCHASE_RESULT and finishes.
 */
package com.evvetor.monsterkingdom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetor.monsterkingdom.models.Buyable;
import com.evvetor.monsterkingdom.models.GameConstants;
import com.evvetor.monsterkingdom.models.Item;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.OwnedItem;
import com.evvetor.monsterkingdom.models.Reward;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.DefaultTextButton;
import com.evvetor.monsterkingdom.view.ItemView;
import com.evvetor.views.AutoResizeTextView;

import java.util.ArrayList;

public class ShopActivity extends StatusBarActivity {
	
	public static final String TAG = "ShopActivity";
	/**
	 * Intent extra key, read once at the end of onCreate into closeAfterPurchase; it defaults to
	 * false when absent.
	 */
	public static final String CLOSE_AFTER_PURCHASE = "close_after_purchase";
	protected boolean closeAfterPurchase = false;
	/**
	 * Result extra key under which the purchase callback's Bundle goes back to the caller; it is
	 * left out when that Bundle is null.
	 */
	public static final String PURCHASE_RESULT = "purchase_result";
	
	/**
	 * Adapter over one list of Buyable entries. Each tab holds its own instance, so switching tabs
	 * only swaps adapters. A null list counts as empty.
	 */
	private static class GalleryAdapter extends BaseAdapter {
		public ArrayList<? extends Buyable> buyables;

		public GalleryAdapter(ArrayList<? extends Buyable> buyables) {
			this.buyables = buyables;
		}
		
		@Override
		public int getCount() {
			return buyables != null ? buyables.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return buyables != null ? buyables.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (buyables == null)
				return null;
			final ItemView v;
			Buyable buyable = buyables.get(position);
			// Builds a fresh ItemView on every call rather than recycling convertView.
			v = new ItemView(parent.getContext());
			Display display = ((WindowManager)parent.getContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// Each cell is the display width divided by 4.5, so a 720-pixel-wide display gives
			// (int)160.0 = 160 px cells, about four and a half on screen. Height fills the
			// gallery.
			v.setLayoutParams(new Gallery.LayoutParams((int) (display.getWidth()/ 4.5), Gallery.LayoutParams.FILL_PARENT));
			v.setBuyable(buyable);
			return v;
		}
	}
	
	private Gallery gallery;
	private View previousTab;
	private Drawable depressed;
	private Drawable normal;
	
	/**
	 * Builds a tab click handler. It moves the dimmed background from the previous tab to this one
	 * and records this tab in previousTab. It then stops animations on every visible gallery child
	 * and its image before installing this tab's adapter, since the grow animation keeps its end
	 * scale through fillAfter.
	 */
	private View.OnClickListener makeTabListener(final View tab, final GalleryAdapter adapter) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                previousTab.setBackgroundDrawable(normal);
                previousTab.requestLayout();
                tab.setBackgroundDrawable(depressed);
                // presentTutorial also reads previousTab to decide whether the items tab is
                // showing.
                previousTab = tab;
				for (int i=0; i<gallery.getChildCount(); i++) {
					View child = gallery.getChildAt(i);
					child.findViewById(R.id.image).clearAnimation();
					child.clearAnimation();
				}
                gallery.setAdapter(adapter);
                gallery.postInvalidate();
			}
		};
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopscreen);
        observing(mainTutorial);
    	
        itemName = (TextView) findViewById(R.id.textItemName);
        itemDescription = (AutoResizeTextView) findViewById(R.id.textItemExplain);
        itemPrice = (TextView) findViewById(R.id.textItemPrice);
        itemPriceImage = (ImageView) findViewById(R.id.itemPriceImage);
        levelLabel = (TextView) findViewById(R.id.requirement);
        level = (TextView) findViewById(R.id.level);
        inventory = (TextView) findViewById(R.id.inventory);
        sellButton = (DefaultTextButton) findViewById(R.id.textSell);
        buyButton = (DefaultTextButton) findViewById(R.id.textBuy);
        levelLabel.setTypeface(typewriter);
        
        gallery = (Gallery) findViewById(R.id.itemGallery);
        gallery.setSpacing(30);
        // The rewards tab is shown first: its adapter is installed here, and the tab starts with
        // the dimmed background further down.
        final GalleryAdapter rewardsAdapter = new GalleryAdapter((ArrayList) Reward.allContent(this));
        gallery.setAdapter(rewardsAdapter);
		final float scaleby = 1.1f;
        // grow scales from 0.8 to 1.1 around the view's centre and keeps the 1.1 scale after it
        // ends.
        final ScaleAnimation grow = new ScaleAnimation(0.8f, scaleby, 0.8f, scaleby, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        final ScaleAnimation shrink = new ScaleAnimation(scaleby, 1.0f, scaleby, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        grow.setFillAfter(true);
        shrink.setFillAfter(true);
        final int duration = 200;
        grow.setDuration(duration);
        shrink.setDuration(duration);
        shrink.setStartOffset(duration);
		// One-element array that holds the last selected cell, so the anonymous listener can
		// replace it; a plain local could not be reassigned from the inner class.
		final View[] prevView = new View[1];
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// On each selection, refreshes the details panel, drops the enlarged state of the
				// previous cell's image and grows the new one. It then re-runs tutorial guidance,
				// which depends on the selected entry.
				Buyable selected = (Buyable) gallery.getItemAtPosition(position);
				updateItemDetails(selected);
                View prev = prevView[0];
                if (prev != null) {
				    prev.findViewById(R.id.image).clearAnimation();
                }
				view.findViewById(R.id.image).startAnimation(grow);
				prevView[0] = view;
				
				presentTutorial(mainTutorial, null);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// depressed marks the active tab and normal the others; the tab listeners swap between
		// these two drawables.
		depressed = getResources().getDrawable(R.drawable.wide_buttonblank_dim);
		normal = getResources().getDrawable(R.drawable.wide_buttonblank);
		View rewardsTab = findViewById(R.id.textRewards);
		previousTab = rewardsTab;
		rewardsTab.setBackgroundDrawable(depressed);
		rewardsTab.setOnClickListener(makeTabListener(rewardsTab, rewardsAdapter));
		
        ArrayList<Item> allItems = Model.allContent(this, Item.class);
        ArrayList<Item> charms = new ArrayList<Item>();
        ArrayList<Item> items = new ArrayList<Item>();
        // The items and charms lists are built once here from all Item rows, split on whether
        // ability_id is above zero.
        for (Item i : allItems)
        	if (i.ability_id > 0)
        		charms.add(i);
        	else
        		items.add(i);
        
        View itemsTab = findViewById(R.id.textItems);
        itemsTab.setOnClickListener(makeTabListener(itemsTab, new GalleryAdapter(items)));
        
        View charmsTab = findViewById(R.id.textCharms);
        charmsTab.setOnClickListener(makeTabListener(charmsTab, new GalleryAdapter(charms)));
        
        // These two tabs open other activities instead of switching adapters, so they never become
        // previousTab.
        findViewById(R.id.textMushrooms).setOnClickListener(new ForwardListener(this, MushroomshopActivity.class));
        findViewById(R.id.textCrafting).setOnClickListener(new ForwardListener(this, CraftingActivity.class));
        
        Intent intent = getIntent();
		closeAfterPurchase = intent.getBooleanExtra(CLOSE_AFTER_PURCHASE, false);
	}
	
	protected TextView itemName;
	protected TextView itemPrice;
	protected ImageView itemPriceImage;
	protected AutoResizeTextView itemDescription;
	protected TextView levelLabel;
	protected TextView level;
	protected TextView inventory;
	protected DefaultTextButton sellButton;
	protected DefaultTextButton buyButton;
	
	/**
	 * Fills the details panel from one Buyable; sell and buy callbacks also call it to show
	 * updated inventory after a change.
	 */
	protected void updateItemDetails(Buyable item) {
        itemName.setText(item.getName());
        itemDescription.setText(item.getDescription());
        // The description goes back to its default size before resizing, so a long earlier
        // description does not leave later text shrunk.
        itemDescription.resetTextSize();
        itemDescription.resizeText();
        // %d prints the integer cost without grouping, so 1500 shows as 1500.
        itemPrice.setText(String.format("%d", item.getCost()));
        itemDescription.resizeText();
        itemPriceImage.setImageDrawable(item.getCostDrawable(this));
        
        int requiredLevel = item.getLevelRequirement();
        // The level label and value are hidden when the requirement is zero or less.
        if (requiredLevel > 0) {
	        levelLabel.setVisibility(View.VISIBLE);
	        level.setVisibility(View.VISIBLE);
	        level.setText(String.valueOf(item.getLevelRequirement()));
        } else {
        	levelLabel.setVisibility(View.INVISIBLE);
        	level.setVisibility(View.INVISIBLE);
        }
        // Inventory is hidden for token-priced entries and shown for all others.
        if (item.getTokenCost() > 0) {
	        inventory.setVisibility(View.INVISIBLE);
        }
        else {
        	inventory.setVisibility(View.VISIBLE);
        	inventory.setText(String.format("Inventory: x%d", item.getInventoryQuantity()));
        }
        // Sell shows only when at least one is owned and there is no token cost. For example,
        // quantity 3 with token cost 0 shows it, while quantity 3 with token cost 5 hides it.
        if (item.getInventoryQuantity() == 0 || item.getTokenCost() > 0) {
        	sellButton.setVisibility(View.INVISIBLE);
        } else {
        	sellButton.setVisibility(View.VISIBLE);
        }
        
        // The type comparison ignores case. The same check in the buy handler sends crafting
        // entries to CraftingActivity.
        if (item.buyableType().equalsIgnoreCase("crafting")) {
        	buyButton.setText("CRAFT");
        } else {
        	buyButton.setText("BUY");
        }
	}
	
	@Override
	protected void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();
		
        findViewById(R.id.textBuy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Crafting entries open CraftingActivity with their id as starting_item_id; every
				// other type is bought through buyAction.
				final Buyable buying = (Buyable) gallery.getSelectedItem();
				if (buying.buyableType().equalsIgnoreCase("crafting")) {
					MonsterKingdomIntent intent = new MonsterKingdomIntent(ShopActivity.this, CraftingActivity.class);
					intent.putExtra("starting_item_id", buying.getId());
					startActivity(intent);
				} else {
					try {
						// The loading indicator is hidden in the success callback, or right away
						// if the remote call throws.
						showLoading();
						buying.buyAction(gameInterface, new UIGIResult() {
							@Override
							protected void successOnUiThread(Bundle result) {
								hideLoading();
								int step = mainTutorial.getStep(ShopActivity.this);
								// Advances the tutorial one step only when it is at the shop step
								// and the bought entry's id equals kManaWoodItemId.
								if (step == TutorialTrack.kShopTutorialStep && buying.getId() == TutorialTrack.kManaWoodItemId)
									mainTutorial.setStep(ShopActivity.this, step+1);
								// Redraws the panel for the bought entry so the inventory count
								// and Sell visibility reflect the purchase.
								updateItemDetails(buying);
								if (closeAfterPurchase) {
									Intent intent = new MonsterKingdomIntent();
									if (result != null)
										intent.putExtra(PURCHASE_RESULT, result);
									setResult(RESULT_OK, intent);
									finish();
								}
							}
						});
					} catch (RemoteException e) {
						e.printStackTrace();
						hideLoading();
					}
				}
			}
        });

        sellButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Buyable selling = (Buyable) gallery.getSelectedItem();
				// Looks for an owned copy whose pet_id is 0. When several match, the last one in
				// the list is kept; when none match, the click does nothing.
				OwnedItem spare = null;
				for (OwnedItem oi : OwnedItem.findByItemId(selling.getId()))
					if (oi.pet_id == 0) spare = oi;
				final OwnedItem owned = spare;
				if (owned != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ShopActivity.this);
				    // The sale price is cost times sell_multiplier, truncated by the int cast.
				    // With a multiplier of 0.5, a cost of 25 gives (int)12.5 = 12.
				    builder.setMessage(String.format("Sell %s for $%d?", selling.getName(), (int)(selling.getCost() * GameConstants.getInstance(ShopActivity.this).sell_multiplier))).setCancelable(false)
				           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   try {
									owned.sellAction(gameInterface, new UIGIResult() {
										@Override
										protected void successOnUiThread(Bundle result) {
											// After a sale only the details panel is refreshed.
											updateItemDetails(selling);
										}
									});
								} catch (RemoteException e) {
									e.printStackTrace();
								}
				               }
				           })
				           .setNegativeButton("No", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				                    dialog.cancel();
				               }
				           });
				    AlertDialog alert = builder.create();
				    alert.show();
				}
			}
        });
        
        // Reloads owned items and, when they arrive, refreshes the panel for whatever is selected
        // then.
        showLoading();
        gameInterface.loadOwnedItems(new UIGIResult() {
			@Override
			protected void successOnUiThread(Bundle result) {
				hideLoading();
				Buyable item = (Buyable) gallery.getSelectedItem();
				updateItemDetails(item);
			}
        });
	}
	
	@Override
	protected void presentTutorial(TutorialTrack track, Object relatedModel) {
		super.presentTutorial(track, relatedModel);
		
		// Clears any earlier arrow, so cues from a previous call do not linger when no branch
		// below matches.
		hideArrow();
		
		int step = track.getStep(this);
		Buyable selected = (Buyable) gallery.getSelectedItem();
		// Compares by identity with the items tab view, so the answer follows the last tab click.
		boolean selectedItemTab = previousTab == findViewById(R.id.textItems) ? true : false;
		
		// The cast to Item holds here because the items tab's adapter is built only from Item
		// objects.
		if (selectedItemTab && ((Item)selected).id == TutorialTrack.kManaWoodItemId && step == TutorialTrack.kShopTutorialStep) {
			justArrow(findViewById(R.id.textBuy), false, false);
		}
		else if (selectedItemTab && ((Item)selected).id != TutorialTrack.kManaWoodItemId && step == TutorialTrack.kShopTutorialStep) {
			highlight(gallery.getChildAt(0));
		}
		else if (!selectedItemTab && step == TutorialTrack.kShopTutorialStep) {
			justArrow(findViewById(R.id.textItems), true, true);
		}
		else if (step > TutorialTrack.kShopTutorialStep && step < TutorialTrack.kLastTutorialMsg) {
			showArrow(findViewById(R.id.backButton), true, true);
		}
	}
}
