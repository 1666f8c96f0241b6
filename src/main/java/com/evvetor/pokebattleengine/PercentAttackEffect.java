/*
 * An attack whose damage is a share of the target's current life, and which can never be a
 * critical hit.
 */
package com.evvetor.pokebattleengine;

public class PercentAttackEffect extends AttackEffect {

    @Override
    public void perform(BattlePet source, BattlePet target, int level) {
        float value = getValue(level);
        // For example, 0.25 of 80 current life gives an attack of 20.
        int amount = (int)(value * target.currentLife);
        this.disableCritical = true;

        this.attack(source, target, amount);
    }

}
