/*
 * Lets the attacked pet pay mana to absorb damage, at two points of damage per point of mana,
 * limited by the mana it has.
 */
package com.evvetor.pokebattleengine;

public class ManaShieldEffect extends BattleEffect {
    public void attacked(AttackEffect attack, BattlePet source, BattlePet target, int level) {
        // each point of mana spent absorbs two points of damage
        float value = getValue(level);
        // Integer division rounds down. A value of 0.5 on 30 original damage gives 15, then 7, so
        // damage drops by 14 and mana by 7. With only 3 mana, damage drops by 6.
        int amount = (int)(value * attack.originalDamageAmount) / 2;
        amount = Math.min(amount, source.currentMana);
        attack.damage -= 2*amount;
        int manaUsed = source.addMana(-amount);
        if (source.eventsEnabled) {
            source.battle
                    .addEvent(BattleEvent.BattleEventType.BattleEventManaHeal, source, manaUsed, null);
        }
    }

    public BattleEffect.EffectType getEffectType() { return BattleEffect.EffectType.Shield; }

    public String getDescriptionWithValue(float value) {
        return String.format("absorbs %d%% of damage with mana instead of life", (int)(value*100));
    }
}
