/*
 * Static registry of ability definitions, plus the per-pet ability object. loadAbilities
 * deserializes a list of maps and turns each map into a definition through initWithData.
 * abilityById hands out a fresh copy from _abilities or _oldAbilities, as chosen by
 * useOldAbilities. Copies carry their own level and score but share effect and mana-cost lists
 * with the definition.
 */
package com.evvetor.pokebattleengine;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BattleAbility
	implements Comparable<BattleAbility>, Serializable {
	
	private static final long serialVersionUID = 484062178902310966L;
	
	/**
	 * Switches every lookup and allAbilities between the two maps; loadAbilities fills only
	 * _abilities.
	 */
	public static boolean useOldAbilities = false;
	
	public static Map<Integer, BattleAbility> _abilities = new HashMap<Integer, BattleAbility>();
	public static Map<Integer, BattleAbility> _oldAbilities = new HashMap<Integer, BattleAbility>();
	
	public int abilityId;
	public String name;
	public List<Number> manaCosts;
	public boolean passive;
	public int level;
	public int score;
	public BattleHeaders.Element element;
	public List<BattleEffect> effects;
	public String breed;
	public String type;
	
	/**
	 * Shallow copy: effects and manaCosts are the same list objects as the source's, so changes to
	 * an effect's state show in every copy. score is not copied and starts at 0.
	 */
	public static BattleAbility newInstance (BattleAbility sourceAbility) {
		
		BattleAbility abilityInstance = new BattleAbility();
		
		abilityInstance.abilityId = sourceAbility.abilityId;
		abilityInstance.level = sourceAbility.level;
		abilityInstance.passive = sourceAbility.passive;
		abilityInstance.element = sourceAbility.element;
		abilityInstance.name = sourceAbility.name;
		abilityInstance.effects = sourceAbility.effects;
		abilityInstance.breed = sourceAbility.breed;
		abilityInstance.type = sourceAbility.type;
		abilityInstance.manaCosts = sourceAbility.manaCosts;
		
		return abilityInstance;
	}
	
	public static BattleAbility sourceAbilityById(int id) {
		
		return useOldAbilities ? _oldAbilities.get(id) : _abilities.get(id);
	}
	
	/**
	 * The copy lets a caller change level without touching the registry. The id must be
	 * registered, since newInstance reads fields of the object it is given.
	 */
	public static BattleAbility abilityById(int id) {
		
		BattleAbility ability = BattleAbility.sourceAbilityById(id);
		
		return newInstance(ability);
	}
	
	/**
	 * Entries are keyed by abilityId, so a repeated id overwrites the earlier one. IO and
	 * class-loading errors are printed rather than thrown, and the stream is closed in every case.
	 */
	public static void loadAbilities(FileInputStream is) {
		
	      ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(is);
		      List<HashMap> objects = (List<HashMap>) ois.readObject();
		      
		      for (HashMap map : objects) {
		    	
		    	  BattleAbility ability = new BattleAbility();
		    	  ability.initWithData(map);
			      
			      _abilities.put(ability.abilityId, ability);
		      }

		      ois.close();
		      
		} catch (IOException e) {
			
			System.err.print(String.format("BattleAbility IOException: %s", e));
			e.printStackTrace();
			
		} catch (ClassNotFoundException e) {
		
			System.err.print(String.format("BattleAbility ClassNotFoundException: %s", e));
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	public static Collection<BattleAbility> allAbilities() {
		return useOldAbilities ? _oldAbilities.values() : _abilities.values();
	}

	@Override
	public String toString() {
		return String.format("[Name: %s, Level: %d]", name, level);
	}

	/**
	 * id and passive are unboxed, so both keys must be present; level starts at 1.
	 */
	public void initWithData(Map data) {
		
		this.abilityId = (Integer) data.get("id");
		this.name = (String) data.get("name");
		this.manaCosts = (List<Number>) data.get("mana_costs");
		this.passive = (Boolean) data.get("passive");
		this.element = BattleHeaders.Element.stringToElement((String) data.get("element"));
		this.breed = (String) data.get("breed");
		this.type = (String) data.get("type");
		this.effects = BattleEffect.effectsFromData((List) data.get("effects"));
		
		// Passive abilities set duration 1000 on every one of their effects.
		if (this.passive) 
			for (BattleEffect effect : effects)
				effect.duration = 1000;
		
		this.level = 1;
	}
	
	
	/**
	 * level is 1-based, so level 2 reads manaCosts index 1.
	 */
	public int getManaCost() {
		return this.manaCosts.get(this.level - 1).intValue();
	}
	
	
	/**
	 * Longest duration among the effects, or 0 when there are none.
	 */
	public int getDuration() {
		
		int duration = 0;
		for (BattleEffect effect : this.effects)
			duration = Math.max(duration, effect.duration);
		
		return duration;
	}
	
	/**
	 * Orders by score ascending; equal scores compare as 0.
	 */
	@Override
	public int compareTo(BattleAbility otherAbility) {

		if (this.score < otherAbility.score)
			return -1;
		else
			if (this.score == otherAbility.score)
				return 0;
			else
				return 1;
	}
}
