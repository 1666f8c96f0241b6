/*
 * Ability definition loaded from game content. Model.init fills the scalar fields, and postInit
 * then takes the per-level lists and the animation map straight from the raw data. image picks an
 * icon by falling back from an id-specific drawable to an element icon and then to a generic one.
 * loadBattleAbilities feeds the same serialized ability file to the battle engine's BattleAbility.
 * getSignature reads a stored ability signature from shared preferences.
 */
package com.evvetor.monsterkingdom.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.evvetor.pokebattleengine.BattleAbility;
import com.evvetor.util.ZLog;
import com.evvetor.util.ZUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Ability extends Model
{

  public boolean passive;
  public int level;
  public String buff;
  public String element;
  public String sound;
  public String name;
  public List<Integer> mana_costs;
  public List<String> descriptions;
  public List<Integer> upgrade_costs;
  public List<HashMap<String, String>> targets;
  public HashMap<String, Object> android_animations;

  @Override
  public void postInit(HashMap data)
  {
    super.postInit(data);
    // Model.init skips List fields, so the per-level lists are assigned here; AbilityPet reads
    // mana_costs and descriptions at index level minus one.
    mana_costs = (List<Integer>) data.get("mana_costs");
    descriptions = (List<String>) data.get("descriptions");
    upgrade_costs = (List<Integer>) data.get("upgrade_costs");
    targets = (List<HashMap<String, String>>) data.get("targets");
    // Read from the data key android_animation, without a trailing s.
    android_animations = (HashMap<String, Object>) data.get("android_animation");
  }

  public static Drawable imageForAbilityId(Context context, int ability_id)
  {

    return ZUtils.getDrawableByName(context, String.format("ability_%d", ability_id));
  }

  public Drawable image(Context context)
  {
    // Example: id 7 with element fire tries ability_7, then fire_icon; with a null or empty
    // element it falls back to the generic ability drawable.
    Drawable image = imageForAbilityId(context, id);
    if (image == null) {

      String imageName;
      if (element == null || element.equals("")) {

        imageName = "ability";
      } else {

        imageName = String.format("%s_icon", element);
      }

      image = ZUtils.getDrawableByName(context, imageName);
    }
    return image;
  }

  protected HashMap toDict()
  {
    HashMap result = new HashMap();
    result.put("id", id);
    result.put("name", name);
    result.put("mana_costs", mana_costs);
    result.put("passive", passive);
    result.put("element", element);
    result.put("effects", new ArrayList());
    return result;
  }

  public static void loadBattleAbilities(Context context)
  {
    // This is the same file allContent reads for Ability, named abilitys.serialized by Model's
    // naming rule.
    String filename = Model.filenameForContent(Ability.class);
    try {
      FileInputStream fis = context.openFileInput(filename);
      // The raw stream goes to the battle engine rather than through Model.init, so the engine
      // parses the file itself.
      BattleAbility.loadAbilities(fis);
    } catch (FileNotFoundException e) {
      ZLog.e(Ability.class, String.format("Ability file not found: %s", e));
      e.printStackTrace();
    } catch (IOException e) {
      ZLog.e(Ability.class, String.format("Ability IOException: %s", e));
      e.printStackTrace();
    }
    // Logged whether or not loading succeeded, reporting the engine's old, new and total ability
    // counts afterwards.
    ZLog.e(Ability.class, String.format("Post BattleAbility load: (useOldAbilities: %b, total ability count: %d, old abilities: %d, new abilities: %d)", BattleAbility.useOldAbilities, BattleAbility.allAbilities().size(),
        BattleAbility._oldAbilities.size(), BattleAbility._abilities.size()));
  }

  public static String getSignature(Context context)
  {
    SharedPreferences fp = context.getSharedPreferences("MonsterKingdomPreferences", Activity.MODE_PRIVATE);
    // Returns an empty string when no signature has been stored yet.
    return fp.getString("abilities_signature", "");
  }
}
