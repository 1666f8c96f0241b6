/*
 * A grid dialog that picks an owned item for one of a pet's item slots, using the pet id, slot
 * index and currently equipped item id from its arguments. On resume, when the flag is set, items
 * are loaded through the game interface, keeping those not attached to a pet plus the current
 * item. The adapter lays out four spacer cells, one cell per item, then an "unequip" cell.
 * Selecting a cell shows its name and description, and the select button sends equipItem for the
 * pet and slot, dismissing when that succeeds. The shop button buys an item and equips it straight
 * from the activity result, and in the equip tutorial step an arrow and a pulse guide the player.
 */
package com.evvetor.monsterkingdom.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.Constants;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.ShopActivity;
import com.evvetor.monsterkingdom.TutorialTrack;
import com.evvetor.monsterkingdom.models.Item;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.OwnedItem;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.views.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Objects;

public class ItemPickerDialog extends ZDialog {
    public final static String TAG = "ItemPickerDialog";
    public static final String OWNED_ITEMS = "ownedItems";
    public static final String RELOAD_ITEMS = "reloadItems";
    public static final String OWNED_ITEM_ID = "ownedItemId";
    public static final String ITEM_SLOT_INDEX = "itemSlotIndex";
    public static final String PET_ID = "petId";
    /**
     * This is the item in the slot when the picker opened. Its cell is preselected and it stays in
     * the list even though it is attached to the pet.
     */
    private int ownedItemId;
    private int itemSlotIndex;
    private int petId;
    private ArrayList<OwnedItem> ownedItems = new ArrayList<>();
    /**
     * When true, the next onResume reloads the list. It is cleared only after a successful load
     * while the view exists.
     */
    private boolean needToLoadItems = false;
    /**
     * The height of the four spacer cells. It stays 0 until the post-layout measurement in
     * onActivityCreated sets it.
     */
    private int dummyHeight = 0;
    /**
     * The index among item cells (after the four spacers) that pulses in the tutorial, or null for
     * none.
     */
    protected Integer toHighlight = null;

    public ItemPickerDialog() {
        needToLoadItems = true;
    }

    public class ItemViewAdapter extends BaseAdapter {
        public ItemViewAdapter(Context c) {}

        public int getCount() {
            // The cell count is the four spacers, one per item, and one unequip cell. With 3 items
            // it is 8: positions 0–3 are spacers, 4–6 are items and 7 is unequip.
            return ownedItems.size() + 1 + 4;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Display display = ((WindowManager) parent.getContext()
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            if(position < 4) {
                // Hack for paddingTop on gridview
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, dummyHeight);
                view = new View(getActivity());
                view.setLayoutParams(params);
            } else {
                position = position - 4;

                ItemView itemView;
                // Only ItemViews are reused. Spacer cells are plain Views, so a recycled spacer is
                // replaced with a new ItemView.
                if (convertView != null && (convertView instanceof ItemView)) {
                    itemView = (ItemView) convertView;
                } else {
                    itemView = new ItemView(getActivity());
                }
                // A recycled view may still carry the previous cell's highlight, so it is cleared
                // before the selection check below sets it again.
                itemView.setHighlighted(false);
                itemView.showCost = false;

                AutoResizeTextView tv =
                        (AutoResizeTextView) itemView.findViewById(R.id.cost);
                // The index after the last item is the unequip cell, backed by a stub Item whose
                // name is UNEQUIP_ITEM. That name is how selectItem recognises it.
                if(position==ownedItems.size()) {
                    Item unequip = new Item();
                    unequip.name = UNEQUIP_ITEM;
                    tv.setText("unequip");
                    itemView.setBuyable(unequip);
                } else {
                    OwnedItem ownedItem = ownedItems.get(position);
                    tv.setText(String.format("Level %d",
                            ownedItem.getItem(getActivity()).level_requirement));
                    itemView.setOwnedItem(ownedItem);
                    // Whenever the current slot's item is bound, it is selected again, which also
                    // rewrites the name and description views.
                    if(ownedItem.id==ownedItemId) {
                        selectItem(itemView);
                    }
                }
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        display.getHeight()/3);
                itemView.setLayoutParams(params);
                if(toHighlight!=null && toHighlight==position) {
                    Animation anim = BaseActivity.highlightAnim(0xffffffff);
                    // A start time of -1 is Animation.START_ON_FIRST_FRAME, so the pulse starts
                    // when the cell is first drawn.
                    anim.setStartTime(-1);
                    itemView.setAnimation(anim);
                } else {
                    itemView.clearAnimation();
                    itemView.invalidate();
                    parent.invalidate();
                }
                view = itemView;
            }
            return view;
        }
    }

    public static final String UNEQUIP_ITEM = "Unequip Item";

    private ItemView selectedItem;
    /**
     * Moves the single highlight to the given cell and shows that item's name and description. In
     * the equip tutorial, picking a real item points the arrow at the select button and stops the
     * pulse. Picking unequip hides the arrow and pulses the first item cell again.
     */
    protected void selectItem(ItemView view) {
        if(selectedItem!=null) {
            selectedItem.setHighlighted(false);
        }
        selectedItem = view;
        view.setHighlighted(true);
        AutoResizeTextView name = (AutoResizeTextView) getView().findViewById(R.id.name);
        name.setText(view.getBuyable().getName());
        name.resetTextSize();
        name.resizeText();
        AutoResizeTextView desc = (AutoResizeTextView) getView().findViewById(R.id.description);
        desc.setText(view.getBuyable().getDescription());
        desc.resetTextSize();
        desc.resizeText();

        GridView itemList = ((GridView) getView().findViewById(R.id.items));
        if(mainTutorial.getStep(getActivity())==TutorialTrack.kEquipItemStep) {
            if(!selectedItem.getBuyable().getName().equals(UNEQUIP_ITEM)) {
                showArrow(getView().findViewById(R.id.selectButton), false, false);
                toHighlight = null;
                itemList.invalidate();
            } else {
                hideArrow();
                toHighlight = 0;
                itemList.invalidate();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.item_picker, container, false);
        GridView itemList = ((GridView) view.findViewById(R.id.items));
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if(v instanceof ItemView) { // the four padding cells at the top are plain views
                    selectItem((ItemView) v);
                }
            }
        });

        View shopButton = view.findViewById(R.id.shopButton);
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flags a reload so that the resume after the shop returns refreshes the list with
                // any purchase.
                needToLoadItems = true;
                Intent itemStore = new MonsterKingdomIntent(getActivity(), ShopActivity.class);
                itemStore.putExtra("close_after_purchase", true);
                ItemPickerDialog.this.startActivityForResult(itemStore, Constants.BUY_ITEM_TO_EQUIP);
            }
        });

        View selectButton = view.findViewById(R.id.selectButton);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedItem!=null) {
                    selectedOwnedItem(selectedItem.ownedItem);
                }
            }
        });
        return view;
    }

    protected void resetItems() {
        ownedItems.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(needToLoadItems) {
            reloadItems();
        }
    }

    /**
     * Shows the loading indicator and asks the game interface for owned items. On success the list
     * is rebuilt, keeping items with pet_id of 0 or less plus the current slot item. If the view
     * is already gone when the result arrives, the flag stays set and the next resume loads again.
     * A RemoteException only hides the loading indicator.
     */
    protected void reloadItems() {
        BaseActivity current = BaseActivity.currentActivity;
        try {
            showLoading();
            current.gameInterface.loadOwnedItems(
                Objects.requireNonNull(BaseActivity.currentActivity).new UIGIResult() {
                @Override protected void successOnUiThread(Bundle response) {
                    hideLoading();
                    resetItems();
                    for(OwnedItem ownedItem : OwnedItem.getUserOwnedItems()) {
                        if (ownedItem.pet_id<=0 || ownedItem.id==ownedItemId) {
                            ownedItems.add(ownedItem);
                        }
                    }
                    if (getView() != null) {
                        GridView itemList = ((GridView) getView().findViewById(R.id.items));
                        needToLoadItems = false;

                        // In the tutorial step the first item cell pulses, provided there is at
                        // least one item.
                        if(mainTutorial.getStep(getActivity())==TutorialTrack.kEquipItemStep && ownedItems.size()>0) {
                            toHighlight = 0;
                        }

                        itemList.setAdapter(new ItemViewAdapter(getActivity()));
                        for(int j = 0; j<ownedItems.size(); j++) {
                            OwnedItem ownedItem = ownedItems.get(j);
                            if(ownedItem.id==ownedItemId) {
                                itemList.setSelection(j);
                                itemList.invalidate();
                            }
                        }
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    @Override
    public void onActivityResult(
            final int requestCode, int resultCode, final Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.BUY_ITEM_TO_EQUIP:
                    if(data!=null) {
                        Bundle result = data.getBundleExtra("purchase_result");
                        if(result!=null) {
                            // A purchase that reports an owned item id above zero is equipped at
                            // once. equipItem dismisses the picker when it succeeds.
                            int ownedItemId = result.getInt("owned_item_id", 0);
                            if(ownedItemId>0) {
                                OwnedItem ownedItem = Model.load(OwnedItem.class, ownedItemId);
                                selectedOwnedItem(ownedItem);
                            }
                        }
                    }
                    break;
            }
        }
    }

    protected void selectedOwnedItem(OwnedItem ownedItem) {
        BaseActivity current = (BaseActivity) getActivity();
        showLoading();
        try {
            Bundle args = new Bundle();
            args.putInt("pet_id", petId);
            args.putInt("slot", itemSlotIndex);
            current.gameInterface.equipItem(
                    (ownedItem==null?0:ownedItem.id), args,
                    Objects.requireNonNull(current).new UIGIResult() {
                @Override protected void successOnUiThread(Bundle response) {
                    hideLoading();
                    ItemPickerDialog.this.dismiss();
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag, the loaded list and the current item id are saved so a recreated dialog can
        // skip or repeat the load.
        outState.putBoolean(RELOAD_ITEMS, needToLoadItems);
        outState.putSerializable(OWNED_ITEMS, ownedItems);
        outState.putInt(OWNED_ITEM_ID, ownedItemId);
    }

    @Override
    public void onActivityCreated(Bundle extras) {
        super.onActivityCreated(extras);
        Bundle args = getArguments();
        ownedItemId = args.getInt(OWNED_ITEM_ID);
        itemSlotIndex = args.getInt(ITEM_SLOT_INDEX);
        petId = args.getInt(PET_ID);

        // Saved state takes precedence over the arguments for the current item id and the list,
        // while the slot and pet ids always come from the arguments.
        if (extras != null) {
            needToLoadItems = extras.getBoolean(RELOAD_ITEMS);
            ownedItems = (ArrayList<OwnedItem>) extras.getSerializable(OWNED_ITEMS);
            ownedItemId = extras.getInt(OWNED_ITEM_ID);
        }

        final View shopButton = getView().findViewById(R.id.shopButton);
        final GridView gridView = (GridView) getView().findViewById(R.id.items);
        final View clippingView = getView().findViewById(R.id.justForClipping);
        final int paddingTop = getView().getPaddingTop();

        gridView.setAdapter(new ItemViewAdapter(getActivity()));

        // Posted so it runs after layout, when the shop button's height is known. A negative top
        // margin of half that height pulls the button up by half its height.
        shopButton.post(new Runnable() {
            @Override
            public void run() {
                final LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) shopButton.getLayoutParams();
                params.topMargin = -shopButton.getHeight() / 2;
                shopButton.setLayoutParams(params);
                // Posted again so the new margin has been laid out before the clipping view's top
                // is read.
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        // For example, a button height of 100 (margin -50), a clipping top of 20
                        // and padding of 10 give 100 - 20 - 50 - 10 = 20 for each spacer cell.
                        dummyHeight =
                            shopButton.getHeight() - clippingView.getTop() + params.topMargin -
                        paddingTop;
                        gridView.invalidate();
                    }
                });
            }
        });
    }
}
