/*
 * Takes a fixed amount of mana from the owning pet when performed.
 */
package com.evvetor.pokebattleengine;

public class ManaDamageEffect extends BattleEffect {
    public void perform(BattlePet source, BattlePet target, int level) {
        // drains the source's mana by value
        float value = getValue(level);
        int regenAmount = source.addMana(-(int)value);
        if (source.eventsEnabled) {
            // The mana-heal event type is reused. It carries whatever amount addMana returned for
            // the drain.
            source.battle
                    .addEvent(BattleEvent.BattleEventType.BattleEventManaHeal, source, regenAmount, null);
        }
    }
    
}
