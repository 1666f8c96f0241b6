/*
 * Monster owned by a trainer, with stats, level progress and abilities. Server maps pass through
 * preInit, which notes an evolution by comparing the old and new stage, and then postInit, which
 * rebuilds the ability list and saves any owned items into the shared cache. Views use the XP and
 * image helpers, and battles use getBattlePet, which turns the ability list into battle-engine
 * abilities.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.pokebattleengine.BattleAbility;
import com.evvetor.pokebattleengine.BattlePet;
import com.evvetor.util.ZLog;
import com.evvetor.util.ZUtils;
import com.evvetor.views.RoundedProgressBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class Pet extends Model implements Comparable {

	public int trainer_id;
	public int breed_id;
	public String name;
	public int life;
	public int mana;
	public int attack;
	public int level;
	public int experience;
	public int next_xp;
	public int prev_xp;
	public int slots;
	public int sell_price;
	public int slot_upgrade_cost;
	public int stat_points;
	public int total_attack;
	public int total_life;
	public int total_mana;
	public int current_mana;
	public int current_life;
	public int stage;
	public List<AbilityPet>pet_abilities;
	
	/**
	 * Set by preInit on each refresh; true only when an already staged pet changes stage.
	 */
	public boolean didEvolve = false;
	
	public boolean needsReminder() {
	    return this.stat_points > 0 && trainer_id == GameService.getUserTrainer().id;
	}
	
	/**
	 * Sorts higher levels first: levels 5 and 3 give 3 - 5 = -2, so the level 5 pet comes first;
	 * compareTo uses the same order.
	 */
	public static Comparator<Pet> levelComparator = new Comparator<Pet>() {
        @Override
        public int compare(Pet lhs, Pet rhs) {
            return rhs.level - lhs.level;
        }
    };

	@Override
	public int compareTo(Object other) {
		return ((Pet) other).level - level;
	}
	
	public void preInit(HashMap data) {
		// Read before the new values are applied, and the map must hold an Integer under stage. An
		// old stage of 0 never counts, so a first load does not report an evolution.
		int oldStage = this.stage;
		int newStage = (Integer)data.get("stage");
		this.didEvolve = oldStage != 0 && (oldStage != newStage);
	}
	
	@Override 
	public void postInit(HashMap data) {
	    // Abilities are replaced only when the map carries a non-null list; otherwise the previous
	    // list stays.
	    if (data.containsKey("pet_abilities") && data.get("pet_abilities") != null) {
    		List<AbilityPet> newPetAbilities = new LinkedList<AbilityPet>();
    		List<HashMap> petAbilityMaps = (List<HashMap>) data.get("pet_abilities");
    		for (HashMap petAbilityMap : petAbilityMaps) { 
    			AbilityPet ap = new AbilityPet();
    			ap.init(petAbilityMap);
    			newPetAbilities.add(ap);
    		}
    		pet_abilities = newPetAbilities;
	    }
	    // Owned items go into the shared OwnedItem cache, not onto this pet; getOwnedItems finds
	    // them there by pet_id.
	    if (data.containsKey("owned_items")) {
	        List<HashMap> ownedItems = (List<HashMap>) data.get("owned_items");
	        for (HashMap oi : ownedItems) {
	            Model.save(OwnedItem.class, oi);
	        }
	    }
	}
	
	public void setXpProgress(RoundedProgressBar xpBar, TextView xpText) {
	    // A next_xp of 0 leaves the bar and text untouched. Progress is measured inside the
	    // current level: prev_xp 100, next_xp 250 and experience 160 give 60 / 150, a bar at 0.4.
	    if (this.next_xp == 0) return;
        int expe = this.experience - this.prev_xp;
        int next = this.next_xp - this.prev_xp;
        // When next_xp equals prev_xp the range would be zero, so the raw prev_xp and next_xp are
        // shown instead of dividing by zero.
        if (next == 0) {
        	expe = this.prev_xp;
        	next = this.next_xp;
        }
        xpBar.setPercentage((float)expe / (float)next);
        if (xpText != null) {
            xpText.setText(String.format("%d / %d xp", expe, next));
        }
	}
	
	public Drawable getImage(Context l, String state) {
        // Drawable names combine breed and stage, e.g. breed 4 and stage 2 give pet_4_2, with _
        // and the state appended when a state is given.
        if (state != null) {
            return ZUtils.getDrawableByName(l, String.format("pet_%d_%d_%s", this.breed_id, this.stage, state));            
        } else {
            return ZUtils.getDrawableByName(l, String.format("pet_%d_%d", this.breed_id, this.stage));
        }
    }
    
    public List<Ability> getAbilities(Context l) {
        List<Ability> result = new ArrayList<Ability>();
        for (AbilityPet ap : pet_abilities) {
            result.add(ap.getAbility(l));
        }
        return result;
    }

    /**
     * Each ability is copied from the engine's source table by id into a new instance that takes
     * this pet's ability level. Ids missing from the table are logged locally and to Flurry and
     * then skipped, so the battle pet can hold fewer abilities than pet_abilities.
     */
    public BattlePet getBattlePet() {
        BattlePet result = new BattlePet();
        List<BattleAbility> abilities = new LinkedList<BattleAbility>();
        for (AbilityPet a : pet_abilities) {

            BattleAbility base = BattleAbility.sourceAbilityById(a.ability_id);
            if(base==null){
                // log the ability table state to help diagnose the missing ability
                boolean useOldAbilities = BattleAbility.useOldAbilities;
                Collection<BattleAbility> abs = BattleAbility.allAbilities();
                String errorMessage = String.format(
                        "Null BattleAbility for abilityId %d (useOldAbilities: %b, total ability count: %d, old abilities: %d, new abilities: %d)",
                        a.ability_id, useOldAbilities, abs.size(), BattleAbility._oldAbilities.size(), BattleAbility._abilities.size());
                ZLog.e(this, errorMessage);
                FlurryAgent.logEvent(errorMessage, true);
                continue;
            }
            BattleAbility next = BattleAbility.newInstance(base);
            next.level = a.level;
            abilities.add(next);
        }
        result.initWithLife(this.total_life, this.total_mana, abilities);
        result.totalAttack = this.total_attack;
        result.petId = this.id;
        
        // The battle starts at full life and mana from the totals, not from current_life or
        // current_mana.
        result.currentLife = this.total_life;
        result.currentMana = this.total_mana;
        
        return result;
    }
    
    public List<OwnedItem> getOwnedItems() {
        // Scans every cached owned item; 5 is only the starting capacity, not a limit.
        ArrayList<OwnedItem> set = new ArrayList<OwnedItem>(5);
        for (OwnedItem oi : Model.getCachedModels(OwnedItem.class)) {
            if (oi.pet_id == this.id) {
                set.add(oi);
            }
        }
        return set;
    }

    public Breed getBreed(Context l) {
        return Model.find(l, Breed.class, this.breed_id);
    }
    
}
