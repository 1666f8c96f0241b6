/*
 * Changes incoming damage of matching elements by a fraction of the attack's original damage.
 * Positive values lower the damage and negative values raise it.
 */
package com.evvetor.pokebattleengine;

public class ResistanceEffect extends BattleEffect {

	@Override
	public void damaged(AttackEffect effect, BattlePet target, BattlePet attacker, int level) {
		float resistanceAmount = getValue(level);
		if (containsElement(effect.elements)) {
			// The change is added rather than assigned, so several resistances stack: 0.5 against
			// 40 original damage subtracts 20.
			effect.damage += -resistanceAmount * effect.originalDamageAmount;
		}
	}
	
	@Override
	public EffectType getEffectType() {
		return EffectType.Resist;
	}
	
	@Override
	public String getDescriptionWithValue(float value) {
		if (value > 0)
			return String.format("%d%% resistance to %s damage", (int)(value * 100), getElementString());
		else 
			return String.format("%d%% reduction to %s resistance", (int)(-value * 100), getElementString());
	}
}
