/*
 * After a non-voided attack, rolls against the effect's chance and, on success, applies the shared
 * stunned effect.
 */
package com.evvetor.pokebattleengine;

public class StunChanceEffect extends BattleEffect {

	@Override
	public void afterAttack(AttackEffect effect, BattlePet attacker, BattlePet defender, int level) {
		if (!effect.voided) {
			float stunChance = getValue(level);
			// A chance of 0.3 succeeds when the roll mod 100 is below 30.
			if (LinearFeedbackShiftRegister.next() % 100 < stunChance * 100) {
				StunnedEffect.getInstance().apply(attacker, defender, level);
			}
		}
	}
}
