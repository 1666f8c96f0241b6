/*
 * An attack scaled by the source's total attack. It clears the no-critical flag so it can always
 * crit.
 */
package com.evvetor.pokebattleengine;

public class PhysicalAttackEffect extends AttackEffect {

    @Override
    public void perform(BattlePet source, BattlePet target, int level) {
        float value = getValue(level);
        int amount = (int)(value * source.totalAttack);
        // The flag is a field that persists on the effect, so it is set on each perform rather
        // than left as before.
        this.disableCritical = false;

        this.attack(source, target, amount);
    }

}
