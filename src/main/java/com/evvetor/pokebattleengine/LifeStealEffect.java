/*
 * Heals the attacker by a share of the life change its attack caused, and reports the heal.
 */
package com.evvetor.pokebattleengine;

public class LifeStealEffect extends BattleEffect {

    public void afterAttack(AttackEffect attack, BattlePet source, BattlePet target, int level) {
        // heal by a share of the damage dealt
        float value = getValue(level);
        // For example, a value of 0.5 with damageDone of -40 gives a heal of 20.
        int heal = (int)(value * -attack.damageDone);
        heal = source.addLife(heal);
        if (source.eventsEnabled) {
            source.battle.addEvent(BattleEvent.BattleEventType.BattleEventLifeHeal,
                    source, heal, null);
        }
    }
    
}
