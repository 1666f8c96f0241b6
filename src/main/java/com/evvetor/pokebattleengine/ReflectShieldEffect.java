/*
 * Shield that acts when its pet is hit by a non-voided attack of a matching element. It deals a
 * share of that attack's original damage back to the attacker and records a damage event.
 */
package com.evvetor.pokebattleengine;

public class ReflectShieldEffect extends BattleEffect {

	@Override
	public void attacked(AttackEffect effect, BattlePet target, BattlePet attacker, int level) {
		if (effect.voided) { return; }
		
		if (containsElement(effect.elements)) {
			// The value is a fraction of originalDamageAmount, not of the possibly modified damage
			// field: 0.25 on 40 damage gives -(int)10.0 = -10 life.
			int reflection = -(int)(getValue(level) * effect.originalDamageAmount);
			int reflectedAmount = attacker.addLife(reflection);

			// reflectedAmount is what addLife returned, and a zero result adds no event.
			if (target.eventsEnabled && reflectedAmount != 0) {
				BattleEvent event = target.battle.addEvent(BattleEvent.BattleEventType.BattleEventDamage, attacker, -reflectedAmount, null);
				event.elements = BattleHeaders.Element.fromInt(this.elements);
			}
		}
	}
	
	@Override
	public EffectType getEffectType() {
		return EffectType.Shield;
	}
	
	@Override
	public String getDescriptionWithValue(float value) {
		return String.format("returns %d%% of direct damage taken", (int)(value * 100));
	}
}
