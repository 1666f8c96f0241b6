/*
 * Monster breed holding ability ids, which it resolves either to Ability content or to locked
 * AbilityPet placeholders.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Breed extends Model
{
	public String name;
	public String family;
	public List<Integer> ability_ids;

	@Override
	public void postInit(HashMap data)
	{

		super.postInit(data);
		// Set here because Model.init skips List fields.
		ability_ids = (List<Integer>) data.get("ability_ids");
	}

	public List<Ability> abilities(Context context)
	{
		ArrayList<Ability> out = new ArrayList<Ability>();
		for (Integer ability_id : ability_ids)
		{
			Ability ability = Ability.contentForKey(context, Ability.class, ability_id);
			// An id missing from content adds null to the result.
			out.add(ability);
		}
		return out;
	}

	public List<AbilityPet> abilityPets()
	{
		ArrayList<AbilityPet> out = new ArrayList<AbilityPet>(4);
		for (int ability_id : ability_ids)
		{

			AbilityPet ap = new AbilityPet();
			// Placeholders carry only ability_id: pet_id and item_id stay 0, level is 1, locked,
			// and not upgradeable.
			ap.level = 1;
			ap.locked = true;
			ap.ability_id = ability_id;
			ap.can_upgrade = false;

			out.add(ap);
		}
		return out;
	}
}
