/*
 * One ability slot on a pet, linking an ability, a pet and an item by id. Ability and item data
 * come from static content. The pet comes from the runtime model cache, so getPet, upgradeable and
 * the id-1 description work only once that pet has been saved there.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;

import com.evvetor.util.ZLog;

import java.util.HashMap;

public class AbilityPet extends Model
{

  public int ability_id;
  public int item_id;
  public int level;
  public int required_level;
  public int pet_id;
  public boolean locked;
  public boolean can_upgrade;

  public AbilityPet()
  {

  }

  public Ability getAbility(Context context)
  {
    HashMap<Integer, Model> abilities = Model.allContentDict(context, Ability.class);
    return (Ability) abilities.get(ability_id);
  }

  public Pet getPet()
  {
    return Model.load(Pet.class, pet_id);
  }

  public boolean upgradeable()
  {
    // Both conditions must hold: required level 5 with a level 4 pet is not upgradeable even when
    // can_upgrade is true.
    return required_level <= this.getPet().level && can_upgrade;
  }

  public String getDescription(Context context)
  {
    if (ability_id == 1) {

      // Ability id 1 builds its text from the pet's attack; attack 12 gives "deals 12 damage.".
      return "deals " + getPet().attack + " damage.";
    } else {

      return getAbility(context).descriptions.get(level - 1);
    }
  }

  public int getManaCost(Context context)
  {
    return getAbility(context).mana_costs.get(level - 1);
  }

  public Item getItem(Context context)
  {
    HashMap<Integer, Model> items = Model.allContentDict(context, Item.class);
    return (Item) items.get(item_id);
  }

  public int getUpgradeCost(Context context)
  {
    if (level > 1) {

      // Level 3 reads upgrade_costs index 1; level 1 and below return 0 after logging.
      return getAbility(context).upgrade_costs.get(level - 2);
    } else {

      ZLog.e(this, "upgrade cost is 0?");
      return 0;
    }
  }
}
