/*
 * Deals a fixed amount of damage back to the attacker whenever its pet is attacked by a non-voided
 * attack. The attack's element is not checked.
 */
package com.evvetor.pokebattleengine;

public class ReturnDamageEffect extends BattleEffect {

	@Override
	public void attacked(AttackEffect effect, BattlePet target, BattlePet attacker, int level) {
		if (effect.voided == false) {
			// The value is truncated to whole life, so 7.9 returns 7.
			int reflectedAmount = (int)getValue(level);
			int actualReflectedAmount = attacker.addLife(-reflectedAmount);
			
			// The event is added even when addLife returned 0.
			if (target.eventsEnabled) {
				BattleEvent event = target.battle.addEvent(BattleEvent.BattleEventType.BattleEventDamage, attacker, -actualReflectedAmount, null);
				event.elements = BattleHeaders.Element.fromInt(this.elements);
			}
		}
	}
	
	@Override
	public String getDescriptionWithValue(float value) {
		return String.format("returns %d %s damage when attacked", (int)value, getElementString());
	}
}
