package com.evvetor.pokebattleengine;

/**
 * Gives a chance to dodge an incoming attack. A dodged attack is voided, so later hooks see no
 * attack to build on.
 */
public class EvadeEffect extends BattleEffect {
    public void incomingAttack(AttackEffect attack, BattlePet source, BattlePet  target, int level) {
        float value = getValue(level);

        // chance to dodge the incoming attack
        if (!attack.voided && LinearFeedbackShiftRegister.next()%100 < value*100) {
            // don't allow abilities like critical hit to apply to a non-existant attack
            attack.voidAttack();
            
            if (source.eventsEnabled) {
                // The evaded flag is set on the target's battle, and only when events are enabled.
                target.battle.evaded = true;
                source.battle
                        .addEvent(BattleEvent.BattleEventType.BattleEventEvade, source);
            }
        }
    }
    
    public BattleEffect.EffectType getEffectType() { return BattleEffect.EffectType.Buff; }

    
    public String getDescriptionWithValue(float value) {
        return String.format("%d%% chance of dodging %s attacks", (int)(value*100), getElementString());
    }
}
