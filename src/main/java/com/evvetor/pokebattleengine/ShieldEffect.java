/*
 * Subtracts a flat amount from the damage of each matching-element attack on its pet.
 */
package com.evvetor.pokebattleengine;

public class ShieldEffect extends BattleEffect {

	@Override
	public void attacked(AttackEffect effect, BattlePet target, BattlePet attacker, int level) {
		// The value is truncated to int first, so a 4.8 shield blocks 4.
		int shieldAmount = (int)getValue(level);	
		if (containsElement(effect.elements)) {
			effect.damage -= shieldAmount;
		}
	}
	
	@Override
	public EffectType getEffectType() {
		return EffectType.Shield;
	}
	
	@Override
	public String getDescriptionWithValue(float value) {
		return String.format("reduces %s attack damage by %d", getElementString(), (int)value);
	}
}
