/*
 * Records one battle occurrence as a type, a snapshot of a pet's id, life and mana, a numeric
 * value (the ability or item id for those types) and the random generator's period. logWithPetId
 * builds an ability-used record stamped with the period current at that moment. toString and
 * toDict give specific output only for ability, item and knock-out events.
 */
package com.evvetor.pokebattleengine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BattleEvent implements Serializable {
    private static final long serialVersionUID = 7705096450112581708L;

    public enum BattleEventType {
        BattleEventBeginBattle,
        BattleEventPetPicked,
        BattleEventAbilityUsed,
        BattleEventBuff,
        BattleEventMiss,
        BattleEventEvade,
        BattleEventCritical,
        BattleEventDamage,
        BattleEventStun,
        BattleEventLifeHeal,
        BattleEventManaHeal,
        BattleEventText,
        BattleEventItemUsed,
        BattleEventKnockedOut,
        BattleEventSuddenDeath,
        BattleEventPetSwap
    }

    public BattleEventType type;

    public int value;
    public int petId;
    public int life;
    public int mana;
    public BattleHeaders.Element elements;
    /**
     * Set from LinearFeedbackShiftRegister's period by logWithPetId.
     */
    public long randomPeriod;
    public String text;

    /**
     * Snapshots life and mana as they are now. With a null pet nothing is set, not even type.
     */
    public void initWithBattlePet(BattlePet battlePet, BattleEventType type) {
        if (battlePet != null) {
            petId = battlePet.petId;
            life = battlePet.currentLife;
            mana  = battlePet.currentMana;
            this.type = type;
        }
    }

    public String toString() {
        if (type == BattleEventType.BattleEventAbilityUsed) {
            return String.format("Pet %d used ability %d at period %d", petId, value, randomPeriod);
        }
        else if (type == BattleEventType.BattleEventItemUsed) {
            return String.format("Pet %d used item %d at period %d", petId, value, randomPeriod);
        }
        // Every other type falls through to this generic text, which still prints value.
        return String.format("Pet %d took an unknown action (%d) at period %d", petId, value, randomPeriod);
    }

    public static BattleEvent logWithPetId(int petId, int abilityId) {
        BattleEvent event = new BattleEvent();
        event.petId = petId;
        event.value = abilityId;
        event.type = BattleEventType.BattleEventAbilityUsed;

        LinearFeedbackShiftRegister lfsr = LinearFeedbackShiftRegister.getInstance();
        event.randomPeriod = lfsr.period;
        return event;
    }

    /**
     * Ability and item events carry pid, aid or iid, and rp. Knock-outs carry only pid and type
     * "KO", without a period. Any other type gives an empty map.
     */
    public Map<String, String> toDict() {
        Map<String, String> dict = new HashMap<>();
        if (type == BattleEventType.BattleEventAbilityUsed) {
            dict.put("pid", String.valueOf(petId));
            dict.put("aid", String.valueOf(value));
            dict.put("rp", String.valueOf(randomPeriod));
        }
        else if (type == BattleEventType.BattleEventItemUsed) {
            dict.put("pid", String.valueOf(petId));
            dict.put("iid", String.valueOf(value));
            dict.put("rp", String.valueOf(randomPeriod));
        }
        else if (type == BattleEventType.BattleEventKnockedOut) {
            dict.put("pid", String.valueOf(petId));
            dict.put("type", "KO");
        }

        return dict;
    }
}
