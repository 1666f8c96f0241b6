/*
 * Applies one damaging attack and lets every effect on both pets adjust it in a fixed order.
 * attack first resets the per-attack state and runs the attacker's beforeAttack hooks, then
 * applies sudden-death scaling. It then runs the defender's incomingAttack hooks, followed by its
 * attacked and damaged hooks. Finally it subtracts the damage from the defender's life and runs
 * the attacker's afterAttack hooks. All hooks share this object and can change damage, voided or
 * criticalHit on it.
 */
package com.evvetor.pokebattleengine;

import java.util.List;

public class AttackEffect extends BattleEffect {

	// data begin
	public int damage;
	/**
	 * Damage before any effect or sudden death applies; amplify effects take their percentage of
	 * this value.
	 */
	public int originalAttackAmount;
	/**
	 * Damage after attacker effects and sudden death, clamped at zero, before defender effects
	 * act.
	 */
	public int originalDamageAmount;
	/**
	 * Life change returned by defender.addLife; it is negated for the damage event.
	 */
	public int damageDone;
	public boolean voided = false;
	public boolean criticalHit = false;
	public boolean disableCritical = false;
	// data end
	
	@Override
	public void perform(BattlePet attacker, BattlePet defender, int level) {
		int doDamage = (int) getValue(level);
		
		disableCritical = false;
		
		attack(attacker, defender, doDamage);
	}
	
	@Override
	public String getDescriptionAtLevel(int level) {
		// Levels are 1-based, so level 1 reads values index 0.
		return String.format("does %d %s damage", values.get(level - 1).intValue(), getElementString());
	}
	
	public void attack(BattlePet attacker, BattlePet defender, int doDamage) {
		
		this.damage = doDamage;
		this.originalAttackAmount = damage;
		voided = false;
		criticalHit = false;
		
		List<CurrentEffect> attackerEffects = attacker.currentEffects;
		List<CurrentEffect> defenderEffects = defender.currentEffects;
		
		for (CurrentEffect currentEffect : attackerEffects) {
			if (currentEffect.effect != null)
				currentEffect.effect.beforeAttack(this, attacker, defender, currentEffect.level);
		}
		// each turn does an additional 50% more damage (all damage, including the % damage from power cast skills)
		if (attacker.getBattleTurnCount() > Battle.suddenDeathTurns) {
			
			int battleTurns;

			// For example, with suddenDeathTurns 10 and a turn count of 15, the count rounds to 14
			// and turnsOverTime is 4. Damage then grows by 200%, so it triples, and the compound
			// += truncates the result back to int.
			if (attacker.getBattleTurnCount() % 2 == 1) // round down to an even turn count
				battleTurns = attacker.getBattleTurnCount() - 1;
			else
				battleTurns = attacker.getBattleTurnCount();

			// During AI search the pet's own turnCount, doubled, replaces the battle count.
			battleTurns = attacker.getAiEnabled() ? attacker.turnCount * 2 : battleTurns;

			double turnsOverTime = battleTurns - Battle.suddenDeathTurns;
			this.damage += this.damage * (0.5 * turnsOverTime);
		}
		
		originalDamageAmount = Math.max(damage, 0);
		
		for (CurrentEffect currentEffect : defenderEffects) {
			if (currentEffect.effect != null)
				currentEffect.effect.incomingAttack(this, defender, attacker, currentEffect.level);
		}
		
		for (CurrentEffect currentEffect : defenderEffects) {
			if (currentEffect.effect != null) {
				currentEffect.effect.attacked(this, defender, attacker, currentEffect.level);
				currentEffect.effect.damaged(this, defender, attacker, currentEffect.level);
			}
		}
		
		// Clamped so that a negative result never adds life through addLife(-damage).
		damage = Math.max(damage, 0);
		
		damageDone = defender.addLife(-damage);
		
		if (attacker.eventsEnabled)
			attacker.battle.addEvent(BattleEvent.BattleEventType.BattleEventDamage, defender, -damageDone, null);
		
		for (CurrentEffect currentEffect : attackerEffects) {
			if (currentEffect.effect != null)
				currentEffect.effect.afterAttack(this, attacker, defender, currentEffect.level);
		}
	}
	
	/**
	 * Cancels the attack: with every amount zeroed, any later step of attack subtracts no life.
	 */
	public void voidAttack() {
		this.damage = 0;
		this.originalAttackAmount = 0;
		this.originalDamageAmount = 0;
		this.voided = true;
	}
}
