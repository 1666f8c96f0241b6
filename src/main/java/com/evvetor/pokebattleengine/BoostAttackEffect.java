/*
 * Adds a flat damage bonus to an outgoing attack when any of its elements match this effect's
 * elements, before the attack lands.
 */
package com.evvetor.pokebattleengine;

public class BoostAttackEffect extends BattleEffect {

    public void beforeAttack(AttackEffect attack, BattlePet source, BattlePet target, int level) {
        // The value is rounded down only when shown in the description. The float is added to the
        // attack's damage as it is.
        float value = getValue(level);
        if (this.containsElement(attack.elements))
            attack.damage += value;
    }
    
    public BattleEffect.EffectType getEffectType() { return BattleEffect.EffectType.Buff; }
    
    public String getDescriptionWithValue(float value) {
        return String.format("adds %d damage to  %s attacks", (int)value, getElementString());
    }
}
