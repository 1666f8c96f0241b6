/*
 * After an attack, drains the target's mana in proportion to the original attack amount and gives
 * the same amount to the attacker.
 */
package com.evvetor.pokebattleengine;

public class ManaStealEffect extends BattleEffect {

    public void afterAttack(AttackEffect attack, BattlePet source, BattlePet target, int level) {
        // immediately steal an amount of mana from target after attack
        float value = getValue(level);
        // For example, a value of 0.2 on an original attack of 40 asks the target for 8 mana.
        int manaTaken = target.addMana(-(int)(value * attack.originalAttackAmount));
        int manaRecovered = source.addMana(-manaTaken);
        if (source.eventsEnabled) {
            source.battle
                    .addEvent(BattleEvent.BattleEventType.BattleEventManaHeal, target, manaTaken, null);
            source.battle
                    .addEvent(BattleEvent.BattleEventType.BattleEventManaHeal, source, manaRecovered, null);
        }
    }
    
}
