/*
 * Shop item definition that implements Buyable, with stats, prices and crafting data filled by
 * Model.init. Buying checks the user trainer's money and tokens from GameService, then shows a
 * loading state on the UI thread and passes the item id to the game interface. complete decides
 * whether all of a combination item's components are owned by comparing Component content with the
 * trainer's components. getInventoryQuantity counts owned copies that are not attached to a pet.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.IGameInterface;
import com.evvetor.monsterkingdom.network.IGameInterfaceResult;
import com.evvetor.util.ZUtils;

import java.util.HashSet;
import java.util.List;

public class Item extends Model implements Buyable
{

  /**
   * Filled together with Model.id by Model.init, since getFields returns both public fields named
   * id.
   */
  public int id;
  public String name;
  public String description;
  public boolean special;
  public boolean combination;
  public boolean consumable;
  public String element;
  public int cost;
  public int token_cost;
  public int level_requirement;
  public int sort_order;
  public int life;
  public int attack;
  public int mana;
  public int ability_id;
  public int ability_level;
  public int component_cost;
  public double life_percent;
  public double mana_percent;
  public double attack_percent;

  @Override
  public int getCost()
  {
    // Money cost wins when positive; cost 0 with token_cost 5 gives 5.
    return cost > 0 ? cost : token_cost;
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String buyableType()
  {
    // Combination items are labelled crafting, all others item.
    return combination ? "crafting" : "item";
  }

  @Override
  public int getId()
  {

    return id;
  }

  @Override
  public Drawable getCostDrawable(Context context)
  {
    // The icon depends only on token_cost: any positive token cost shows mushroom, otherwise
    // dollar.
    if (token_cost > 0) {
      
      return ZUtils.getDrawableByName(context, "mushroom");      
    } else {

      return ZUtils.getDrawableByName(context, "dollar");
    }
  }

  @Override
  public Drawable getDrawable(Context context)
  {
    return ZUtils.getDrawableByName(context, String.format("item_%d", id));
  }

  @Override
  public void buyAction(IGameInterface gi, IGameInterfaceResult igir) throws RemoteException
  {
    // Both currencies must cover their cost: cost 50 with money 40 is refused even when tokens
    // suffice.
    if (!(cost <= GameService.getUserTrainer().money && token_cost <= GameService.getUserTrainer().tokens)) {
      
      BaseActivity.currentActivity.stopTheShow("not enough money!");
    } else {
      
      // runOnUiThread posts the loading display to the UI thread; buyItem then receives igir for
      // the outcome.
      BaseActivity.currentActivity.runOnUiThread(new Runnable() {
      
        @Override
        public void run()
        {
          
          BaseActivity.currentActivity.showLoading();
        }
      });
      gi.buyItem(getId(), igir);      
    }
  }

  @Override
  public int getLevelRequirement()
  {

    return level_requirement;
  }

  public int getInventoryQuantity()
  {
    // returns how many unequipped copies you currently have in your inventory.
    int count = 0;
    // OwnedItem.findByItemId supplies every owned copy; pet_id 0 marks the ones counted here.
    List<OwnedItem> ownedItems = OwnedItem.findByItemId(id);
    for (OwnedItem ownedItem : ownedItems) {

      if (ownedItem.pet_id == 0) {

        count += 1;
      }
    }
    return count;
  }
  
  public int getTokenCost()
  {
    return token_cost;
  }

  public static String getContentName()
  {
    // This is a separate no-argument static. Model.filenameForContent uses its own one-argument
    // form, which also yields items for this class.
    return "items";
  }

  public boolean complete(Context context)
  {
    // Non-combination items always count as complete.
    if (combination) {

      // collect the ids of the components the trainer owns
      HashSet<Integer> component_ids = new HashSet<Integer>();
      // Collected into a set first so that each component check below is a hash lookup instead of
      // a scan.
      for (TrainerComponent tc : TrainerComponent.userComponents()) {

        component_ids.add(tc.component_id);
      }

      // A combination with no Component entries returns true. Example: components 3 and 4 with
      // owned ids {3} fails on 4.
      for (Component component : Model.allContent(context, Component.class)) {

        if (component.item_id == id) {
          // if we don't have this component of the item then return false
          if (!component_ids.contains(component.id)) {

            return false;
          }
        }
      }
    }
    return true;
  }
}
