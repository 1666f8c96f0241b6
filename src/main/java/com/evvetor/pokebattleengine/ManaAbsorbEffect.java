/*
 * Turns part of the damage from matching-element attacks into mana for the pet that was hit.
 */
package com.evvetor.pokebattleengine;

public class ManaAbsorbEffect extends BattleEffect {
    public void attacked(AttackEffect attack, BattlePet source, BattlePet target, int level) {
        if (this.containsElement(attack.elements)) {
            float value = getValue(level);
            // The original damage amount is used, not the reduced one. For example, 0.3 of a
            // 50-damage hit restores 15 mana.
            int manaRecovered = source.addMana((int)(value * attack.originalDamageAmount));
            if (source.eventsEnabled) {
                source.battle
                        .addEvent(BattleEvent.BattleEventType.BattleEventManaHeal, source, manaRecovered, null);
            }
        }
    }

    public String getDescriptionWithValue(float value) {
        return String.format("regens your mana for %d%% of damage taken", (int)(value*100));
    }
}
