/*
 * Before an attack lands, raises or lowers its damage by a level-based fraction of the base
 * attack, but only for attacks with a matching element.
 */
package com.evvetor.pokebattleengine;

public class AmplifyAttackEffect extends BattleEffect {

	@Override
	public void beforeAttack(AttackEffect attack, BattlePet attacker, BattlePet defender, int abilityLevel) {
		// percent damage increase
		if (containsElement(attack.elements)) {
			float percent = getValue(abilityLevel);

			// Adds a share of the base amount, so several such effects stack additively. For
			// example, base 100 with value 0.2 adds 20.
			attack.damage = (int) (percent * attack.originalAttackAmount + attack.damage);
		}
	}

	@Override
	public String getDescriptionWithValue(float value) {
		return value > 0 
				? String.format("amplifies %s damage by %d%%", getElementString(), (int) (value * 100))
				: String.format("reduces %s damage dealt by %d%%", getElementString(), (int) (value * 100));
	}

}
