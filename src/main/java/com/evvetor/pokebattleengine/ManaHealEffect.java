/*
 * Changes the owning pet's mana by a fixed amount, which can be negative, and reports the change.
 */
package com.evvetor.pokebattleengine;

public class ManaHealEffect extends BattleEffect {
    // regenerate mana by value
    public void perform(BattlePet source, BattlePet target, int level) {
        float value = getValue(level);
        int manaRecovered = source.addMana((int)value);
        if (source.eventsEnabled) {
            source.battle
                    .addEvent(BattleEvent.BattleEventType.BattleEventManaHeal, source, manaRecovered, null);
        }
    }
    
    public String getDescriptionWithValue(float value) {
        // A value of zero falls to the second branch and reads "reduces 0 mana".
        return value > 0 ?
                String.format("regenerates %d mana", (int)value) :
                    String.format("reduces %d mana", (int)-value);
    }
}
