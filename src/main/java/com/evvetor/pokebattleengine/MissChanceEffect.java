package com.evvetor.pokebattleengine;

public class MissChanceEffect extends BattleEffect {
    public void beforeAttack(AttackEffect attack, BattlePet source, BattlePet target, int level) {
        float value = getValue(level);
        // chance for the outgoing attack to miss
        if (!attack.voided && LinearFeedbackShiftRegister.next()%100 < value*100) {
            // don't allow abilities like critical hit to apply to a non-existant attack
            attack.voidAttack();

            if (source.eventsEnabled) {
                source.battle.missed = true;
                source.battle.addEvent(BattleEvent.BattleEventType.BattleEventMiss, source);
            }
        }
    }

    public BattleEffect.EffectType getEffectType() { return BattleEffect.EffectType.Buff; }

}
