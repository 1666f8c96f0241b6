/*
 * Gives each outgoing attack a chance to become a critical hit, which deals the original attack
 * amount a second time.
 */
package com.evvetor.pokebattleengine;

public class CriticalHitEffect extends BattleEffect {
    public void beforeAttack(AttackEffect attack, BattlePet source, BattlePet target, int level) {
        float value = getValue(level);

        // The random draw comes first in the condition, so the shared generator advances on every
        // call, even when the flags block the crit. For example, a value of 0.25 passes for draws
        // ending in 0 to 24, which is 25 of every 100.
        if (LinearFeedbackShiftRegister.next()%100 < value*100 && !attack.criticalHit && !attack.disableCritical) {
            // add a critical hit
            attack.criticalHit = true;
            // a critical hit adds the original attack amount once more
            attack.damage += attack.originalAttackAmount;
            
            if (source.eventsEnabled) {
                source.battle.addEvent(BattleEvent.BattleEventType.BattleEventCritical, target);
            }
        }
    }
    
    public BattleEffect.EffectType getEffectType() { return BattleEffect.EffectType.Buff; }

    public String getDescriptionWithValue(float value) {
        return String.format("%d%% chance of doing 2x damage", (int)(value*100));
    }

}
