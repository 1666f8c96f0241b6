/*
 * Holds one combatant's life, mana, abilities and active effect entries, and runs its side of a
 * turn. useAbility applies passives once, pays mana, logs events and applies the ability's
 * effects. It then runs stored priority >= 0 effects, counts every entry down, and lets the target
 * run its negative-priority effects against this pet. newInstance makes the copies the AI search
 * plays moves on; it duplicates effect entries but shares the abilities list, effect objects,
 * battle and delegate. Events go through battle whenever eventsEnabled is set.
 */
package com.evvetor.pokebattleengine;

import com.evvetor.pokebattleengine.BattleEffect.CurrentEffect;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BattlePet implements Serializable {
    private static final long serialVersionUID = 5009877890409266854L;

    /**
     * userInfo is left null. The copy gets its own CurrentEffect entries, so counting down or
     * removing effects on it leaves the source's list untouched.
     */
    public static BattlePet newInstance(BattlePet battlePet) {
        BattlePet pet = new BattlePet();
        pet.totalLife = battlePet.totalLife;
        pet.totalMana = battlePet.totalMana;
        pet.currentLife = battlePet.currentLife;
        pet.currentMana = battlePet.currentMana;
        pet.totalAttack = battlePet.totalAttack;
        pet.passiveApplied = battlePet.passiveApplied;
        pet.battle = battlePet.battle;
        pet.eventsEnabled = battlePet.eventsEnabled;
        pet.turnCount = battlePet.turnCount;
        pet.multiPetBattleDelegate = battlePet.multiPetBattleDelegate;
        pet.petId = battlePet.petId;
        pet.aiEnabled = battlePet.aiEnabled;
        pet.abilities = battlePet.abilities;
        for (CurrentEffect currentEffect : battlePet.currentEffects) {
            pet.currentEffects.add(CurrentEffect.newInstance(currentEffect));
        }
        return pet;
    }

    public int petId;
    public int totalLife;
    public int totalMana;
    public int currentLife;
    public int currentMana;
    public int totalAttack;
    public List<BattleAbility> abilities;
    public List<CurrentEffect> currentEffects = new LinkedList<CurrentEffect>();
    public boolean passiveApplied = false;
    public boolean eventsEnabled = true;
    public Battle battle;
    public Object userInfo;
    public boolean aiEnabled;
    public int turnCount;

    public MultiPetBattle multiPetBattleDelegate;

    /**
     * Clearing passiveApplied makes the next turn re-apply passives onto the emptied effect list;
     * turnCount is not reset.
     */
    public void reset() {
        passiveApplied = false;
        currentLife = totalLife;
        currentMana = totalMana;
        currentEffects.clear();
    }

    /**
     * Starting values also become the maxima, so the pet begins full. abilities must be non-null
     * because passives are applied immediately.
     */
    public void initWithLife(int currentLife, int currentMana, List<BattleAbility> abilities) {
        this.currentLife = currentLife;
        this.totalLife = currentLife;
        this.currentMana = currentMana;
        this.totalMana = currentMana;
        this.abilities = abilities;
        applyPassiveAbilities();
    }

    /**
     * A null ability is a stunned turn: nothing is paid or applied and a stun event is logged, yet
     * stored effects still run and count down. performEffects runs before decrementCurrentEffects,
     * so an entry stored this turn acts before it loses a turn.
     */
    public void useAbility(BattleAbility ability, BattlePet target) {
        applyPassiveAbilities();
        if (ability != null) {
            // addMana clamps at 0, so a cost above current mana just empties it.
            addMana(-ability.getManaCost());
            if (eventsEnabled) battle.addEvent(BattleEvent.BattleEventType.BattleEventText, this, 0, ability.name);
            if (eventsEnabled) battle.addEvent(BattleEvent.BattleEventType.BattleEventAbilityUsed, this, ability.abilityId, null);
            for (BattleEffect effect : ability.effects) {
                effect.abilityId = ability.abilityId;
                effect.apply(this, target, ability.level);
            }
        }
        else {
            if (eventsEnabled) battle.addEvent(BattleEvent.BattleEventType.BattleEventStun, this);
        }
        performEffects(target);
        decrementCurrentEffects();
        // Done last so the target's negative-priority entries act at the end of this pet's turn,
        // with this pet as their opponent.
        target.performDamageEffects(this);
    }

    public void performAbility(BattleAbility ability, BattlePet target) {
        // Only turns that go through here are counted; performBuffs leaves turnCount alone.
        turnCount++;
        useAbility(ability, target);
    }

    public void performBuffs(BattlePet target) {
        applyPassiveAbilities();
        performEffects(target);
        decrementCurrentEffects();
        target.performDamageEffects(this);
    }

    /**
     * Runs once until reset. Passive effects are applied with a null opponent.
     */
    public void applyPassiveAbilities() {
        if (!passiveApplied) {
            passiveApplied = true;
            for (BattleAbility ability : abilities) {
                if (ability.passive) {
                    for (BattleEffect effect : ability.effects) {
                        effect.abilityId = ability.abilityId;
                        effect.apply(this, null, ability.level);
                    }
                }
            }
        }
    }

    /**
     * A non-stacking effect already present (same effectId) is refreshed in place with the new
     * duration and level. Stacking effects always get a new entry, so the same effect can act
     * several times per turn.
     */
    public void addEffect(BattleEffect effect, int level, int duration) {
        boolean found = false;
        if (!effect.stacks) {
            for (CurrentEffect currentEffect : currentEffects) {
                if (currentEffect.effect.equals(effect)) {
                    currentEffect.duration = duration;
                    currentEffect.level = level;
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            CurrentEffect currentEffect = new CurrentEffect();
            currentEffect.effect = effect;
            currentEffect.level = level;
            currentEffect.duration = duration;
            currentEffects.add(currentEffect);
        }
    }

    /**
     * Runs only priority < 0 entries whose duration has dropped below the effect's own, which
     * skips the turn an entry sits at full length. E.g. duration 3 stored on the opponent is
     * skipped at 3 and runs at 2 and 1. The event is credited to the target for enemy-targeted
     * effects, otherwise to this pet.
     */
    public void performDamageEffects(BattlePet target) {
        for (CurrentEffect currentEffect : currentEffects) {
            if (currentEffect.duration > 0) {
                if (currentEffect.effect.priority < 0) {
                    if (currentEffect.duration < currentEffect.effect.duration) {
                        if (eventsEnabled) battle.addEvent(BattleEvent.BattleEventType.BattleEventBuff, currentEffect.effect.targetsEnemy ? target : this, currentEffect.effect.abilityId, currentEffect.effect.identifier);
                        currentEffect.effect.perform(this, target, currentEffect.level);
                    }
                }
            }
        }
    }

    /**
     * Runs each priority >= 0 entry every turn while its duration is above 0; entries stored with
     * duration 0 are skipped.
     */
    public void performEffects(BattlePet target) {
        for (CurrentEffect currentEffect : currentEffects) {
            if (currentEffect.duration > 0) {
                if (currentEffect.effect.priority >= 0) {
                    if (eventsEnabled) battle.addEvent(BattleEvent.BattleEventType.BattleEventBuff, currentEffect.effect.targetsEnemy ? target : this, currentEffect.effect.abilityId, currentEffect.effect.identifier);
                    currentEffect.effect.perform(this, target, currentEffect.level);
                }
            }
        }
    }

    /**
     * Entries at 0 or below are removed, so a duration-0 entry lasts only until the first
     * decrement; the iterator's remove allows dropping entries mid-walk.
     */
    public void decrementCurrentEffects() {
        Iterator i = currentEffects.iterator();
        while (i.hasNext()) {
            CurrentEffect currentEffect = (CurrentEffect)i.next();
            currentEffect.duration--;
            if (currentEffect.duration <= 0) {
                i.remove();
            }
        }
    }

    public void clearEffects() {
        currentEffects.clear();
    }

    /**
     * Clamps life to [0, totalLife] and returns the change actually made; e.g. 90 of 100 plus 25
     * gives 100 and returns 10, and 10 minus 25 gives 0 and returns -10.
     */
    public int addLife(int life) {
        int currentLife = this.currentLife;
        this.currentLife = Math.max(this.currentLife + life, 0);
        this.currentLife = Math.min(this.currentLife, totalLife);
        return this.currentLife - currentLife;
    }

    public int addMana(int mana) {
        int currentMana = this.currentMana;
        this.currentMana = Math.max(this.currentMana + mana, 0);
        this.currentMana = Math.min(this.currentMana, totalMana);
        return this.currentMana - currentMana;
    }

    public String toString() {
        return String.format("[ID: %d, Current Life: %d, Life: %d, Current Mana: %d, Mana: %d, Attack: %d\nAbilities: %s", this.petId, this.currentLife, this.totalLife, this.currentMana, this.totalMana, this.totalAttack, abilities);
    }

    /**
     * True while any StunnedEffect entry is present, whatever its remaining duration.
     */
    public boolean stunned() {
        for (CurrentEffect currentEffect : currentEffects) {
            if (currentEffect.effect instanceof StunnedEffect) {
                return true;
            }
        }
        return false;
    }

    public boolean isEqual(BattlePet pet)
    {
        return petId == pet.petId;
    }

    public BattleAbility abilityById(int aid) {
        for (BattleAbility a : abilities) {
            if (a.abilityId == aid) return a;
        }
        return null;
    }

    /**
     * Pets compare by petId; a non-pet argument falls back to identity.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof BattlePet) {
            BattlePet otherPet = (BattlePet)other;
            return petId == otherPet.petId;
        }
        return super.equals(other);
    }

    /**
     * Requires multiPetBattleDelegate to be set.
     */
    public int getBattleTurnCount() {return multiPetBattleDelegate.getBattleTurnCount();}

    public boolean getAiEnabled() { return aiEnabled;}
}
