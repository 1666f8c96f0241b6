/*
 * Moves mana from the target to the source, and reports both sides as mana events.
 */
package com.evvetor.pokebattleengine;

public class ManaLeechEffect extends BattleEffect {
    // immediately steal an amount of mana from target
    
    public void perform(BattlePet source, BattlePet target, int level) {
        float value = getValue(level);
        int manaTaken = target.addMana((int)-value);
        // The source gains the negation of what the target's addMana returned, not the requested
        // value, so both sides move by the same reported amount.
        int manaRecovered = source.addMana(-manaTaken);
        if (source.eventsEnabled) {
            source.battle
                    .addEvent(BattleEvent.BattleEventType.BattleEventManaHeal, target, manaTaken, null);
            source.battle
                    .addEvent(BattleEvent.BattleEventType.BattleEventManaHeal, source, manaRecovered, null);
        }
    }
    
    public String getDescriptionWithValue(float value) {
        return String.format("steals %d mana", (int)value);
    }
}
