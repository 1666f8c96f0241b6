/*
 * Shows a craftable item with six component slots in two rows of three, the number of copies
 * owned, and one action button. When the item is complete, the button asks the game interface to
 * buy, or assemble, the item. Otherwise it buys one component for the item and highlights the slot
 * that was received. canInteract blocks further taps while a request is pending. It is cleared
 * again on success or on RemoteException. onChange lets the caller refresh after a successful
 * action.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvetor.animation.ZAnimationListener;
import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Component;
import com.evvetor.monsterkingdom.models.Item;
import com.evvetor.monsterkingdom.models.OwnedItem;
import com.evvetor.monsterkingdom.models.TrainerComponent;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;

import java.util.List;

public class CraftingItemView extends FrameLayout {
    public static final String TAG = "CraftingItemView";
    protected Item item;
    /**
     * Slots are keyed by component id, so the id returned by the server leads straight to the slot
     * to update.
     */
    protected SparseArray<ComponentView> componentViews;
    protected BaseActivity activity;
    /**
     * Set false when a request starts and true again when it ends, so taps during a pending
     * request do nothing.
     */
    protected boolean canInteract = true;

    public CraftingItemView(Context context) {
        super(context);
        init(context);
    }

    public CraftingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CraftingItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.crafting_item_view, this);
    }

    /**
     * Expects at least six components for the item, because indexes 0 to 5 of the list are read.
     */
    public CraftingItemView withItem(final Item item, final BaseActivity activity, final Runnable onChange) {
        this.item = item;
        this.activity = activity;

        ((AutoResizeTextView)findViewById(R.id.craftingItemName)).setText(item.name);
        ((AutoResizeTextView)findViewById(R.id.craftingItemDescription)).setText(item.description);
        ((ImageView)findViewById(R.id.craftingItemImage)).setImageDrawable(ZUtils.getDrawableByName(getContext(), "item_" + item.id));

        List<Component> components = Component.componentsForItem(getContext(), item);
        LinearLayout componentRow1 = (LinearLayout)findViewById(R.id.componentsRow1);
        LinearLayout componentRow2 = (LinearLayout)findViewById(R.id.componentsRow2);
        componentViews = new SparseArray<ComponentView>();

        for(int x = 0; x < 6; x++) {
            // Indexes 0 to 2 go to the first row and 3 to 5 to the second.
            LinearLayout row = x < 3 ? componentRow1 : componentRow2;

            ComponentView compView = new ComponentView(getContext());
            compView.setComponentId(components.get(x).id);
            // Zero width with weight 1 splits each row evenly into three slots.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            layoutParams.gravity = Gravity.CENTER;
            compView.setLayoutParams(layoutParams);

            // If two slots share a component id, the later slot replaces the earlier one in the
            // map.
            componentViews.put(components.get(x).id, compView);

            row.addView(compView);
        }

        DefaultTextButton button = (DefaultTextButton)findViewById(R.id.craftingItemButton);
        button.textView.setTextColor(Color.WHITE);
        // The count badge shows how many OwnedItem records exist for this item, for example "2"
        // for two records. It is hidden when there are none.
        List<OwnedItem> ownedItems = OwnedItem.findByItemId(item.id);
        if (ownedItems.size() == 0) {
            findViewById(R.id.componentNumberLayout).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.componentNumberLayout).setVisibility(View.VISIBLE);
            ((AutoResizeTextView)findViewById(R.id.componentNumber)).setText(String.valueOf(ownedItems.size()));
        }

        // For a complete item, the assemble layout shows, the price layout hides, and the button
        // gets the red background.
        if (item.complete(getContext())) {
            button.setBackgroundResource(R.drawable.red_button);
            findViewById(R.id.assembleItemButtonLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.craftingItemButtonLayout).setVisibility(View.INVISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (canInteract) {
                        try {
                            // Cleared before the request is sent, so a second tap while loading is
                            // ignored.
                            canInteract = false;
                            activity.showLoading();
                            activity.gameInterface.buyItem(item.id, activity.new UIGIResult() {
                                @Override
                                protected void successOnUiThread(Bundle bundle) {
                                    activity.showAlert(String.format("You crafted a %s!", item.name));
                                    // Each component quantity of the item is reduced by one
                                    // locally to reflect the components used to craft it.
                                    for (Component component : Component.componentsForItem(CraftingItemView.this.getContext(), item)) {
                                        TrainerComponent tc = TrainerComponent.findByComponent(component.id);
                                        tc.quantity--;
                                    }
                                    onChange.run();
                                    activity.hideLoading();
                                    canInteract = true;
                                }
                            });
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            activity.hideLoading();
                            canInteract = true;
                        }
                    }
                }
            });
        } else {
            ((ImageView)findViewById(R.id.craftingItemImage)).setColorFilter(0x7F000000);
            // The button label is cleared because the component price is shown in componentPrice
            // inside the now-visible crafting layout.
            button.setText("");
            findViewById(R.id.craftingItemButtonLayout).setVisibility(View.VISIBLE);
            ((AutoResizeTextView)findViewById(R.id.componentPrice)).setText(String.valueOf(item.component_cost));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (canInteract) {
                        try {
                            canInteract = false;
                            activity.showLoading();
                            activity.gameInterface.buyComponentForItem(item.id, activity.new UIGIResult() {
                                @Override
                                public void successOnUiThread(Bundle bundle) {
                                    // The response's "component_id" names the component that was
                                    // bought. Its slot's count is made visible and set from the
                                    // TrainerComponent quantity.
                                    int componentId = bundle.getInt("component_id");
                                    ComponentView compView = componentViews.get(componentId);
                                    compView.findViewById(R.id.componentNumberLayout).setVisibility(View.VISIBLE);
                                    TrainerComponent trainerComponent = TrainerComponent.findByComponent(componentId);
                                    ((AutoResizeTextView)compView.findViewById(R.id.componentNumber)).setText(String.valueOf(trainerComponent.quantity));

                                    // onChange waits until the highlight animation ends, while
                                    // loading and canInteract are reset at once.
                                    Animation anim = BaseActivity.highlightAnim(1);
                                    anim.setAnimationListener(new ZAnimationListener() {
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            onChange.run();
                                        }
                                    });
                                    compView.startAnimation(anim);
                                    activity.hideLoading();
                                    canInteract = true;
                                }
                            });
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            activity.hideLoading();
                            canInteract = true;
                        }
                    }
                }
            });
        }

        return this;
    }
}
