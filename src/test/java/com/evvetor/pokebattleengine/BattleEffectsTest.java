/*
 * Exercises each family of ability effects in one-on-one fights built with BattleEngineTest's
 * static builders and seeded the same way. The enemy's move is given every round instead of being
 * chosen by the AI, so each expected number traces back to the effect values. duel replaces the
 * mine, theirs and battle fields, so a test can run several fights in a row.
 */
package com.evvetor.pokebattleengine;

import static com.evvetor.pokebattleengine.BattleEngineTest.BITE;
import static com.evvetor.pokebattleengine.BattleEngineTest.ability;
import static com.evvetor.pokebattleengine.BattleEngineTest.bite;
import static com.evvetor.pokebattleengine.BattleEngineTest.effect;
import static com.evvetor.pokebattleengine.BattleEngineTest.passive;
import static com.evvetor.pokebattleengine.BattleEngineTest.pet;
import static com.evvetor.pokebattleengine.BattleEngineTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Each effect family in a 1-on-1 fight seeded 12345, the enemy's moves chosen by the test. */
public class BattleEffectsTest {
	/**
	 * These are ability ids, and passives take PASSIVE plus an offset, up to 34 here, so they stay
	 * clear of the move ids.
	 */
	static final int CRUSH = 2, POISON = 3, MEND = 4, DRAIN = 5, SIPHON = 6, LEECH = 7, BURN = 8,
			FOCUS = 9, FIRE = 10, WARD = 11, RAGE = 12, STRIP = 13, CLEANSE = 14, HEX = 15, DAZE = 16, REST = 20, PASSIVE = 30;

	BattlePet mine, theirs;
	MultiPetBattle battle;

	@Before
	public void setUp() {
		// suddenDeathTurns is static, and BattleEngineTest lowers it to 2, so it is reset before
		// every test.
		Battle.suddenDeathTurns = 20;
	}

	/** A move that changes nothing. */
	static BattleAbility rest() {
		// The Rest move is a mana heal of 0 on itself.
		return ability(REST, "Rest", 0, effect("mana_heal", null, 0));
	}

	void duel(BattlePet me, BattlePet them) {
		mine = me;
		theirs = them;
		// The player moves first and there is no delegate; both pets are then picked, so the
		// battle starts at the player's turn.
		battle = start(Arrays.asList(me), Arrays.asList(them), true, null);
		battle.pickPlayerPet(me);
		battle.pickEnemyPet(them);
	}

	/** My move, then the enemy's. */
	void round(int myAbility, int theirAbility) {
		// A refused move returns false, so asserting true makes a refusal fail at its own round.
		assertTrue(battle.performPetTurn(myAbility));
		assertTrue(battle.performEnemyTurn(theirAbility));
	}

	@Test
	public void percentAttackAndDamageOverTime() {
		duel(pet(1, 100, 0, 20, ability(CRUSH, "Crush", 0, effect("percent_attack", "physical", 0.5)),
				ability(POISON, "Poison", 0, effect("damage", "nature", 7, "enemy", 2))), pet(2, 200, 0, 10, rest()));
		round(CRUSH, REST);
		// Crush takes half of the current 200 life.
		assertEquals(100, theirs.currentLife);
		round(POISON, REST);
		// The poison's first tick of 7 lands in the round it is cast.
		assertEquals(93, theirs.currentLife);
		round(CRUSH, REST);
		// Half of 93 rounds down to 46 and comes off before the second tick of 7, which leaves 40.
		assertEquals(93 - 46 - 7, theirs.currentLife);
		round(CRUSH, REST);
		// Half of 40 is 20, and the poison, which lasts 2 rounds, adds nothing more.
		assertEquals(20, theirs.currentLife);
	}

	@Test
	public void healsAndSteals() {
		duel(pet(1, 100, 40, 20, ability(MEND, "Mend", 0, effect("life_heal", null, 15)),
				ability(DRAIN, "Drain", 0, effect("life_steal", null, 0.5), effect("attack", "fire", 20)),
				ability(SIPHON, "Siphon", 0, effect("mana_steal", null, 0.5), effect("attack", "fire", 20)),
				ability(LEECH, "Leech", 0, effect("mana_leech", null, 8)),
				ability(BURN, "Burn", 0, effect("mana_damage", null, 6, "enemy", 0)),
				ability(FOCUS, "Focus", 0, effect("mana_heal", null, 15))), pet(2, 200, 50, 10, rest()));
		// Life and mana start below their maximums of 100 and 40 so that the heals have room.
		mine.currentLife = 50;
		mine.currentMana = 10;
		round(MEND, REST);
		assertEquals(65, mine.currentLife);
		round(DRAIN, REST);
		assertEquals(180, theirs.currentLife);
		// Drain heals half of its 20 damage, so 65 plus 10 gives 75.
		assertEquals(75, mine.currentLife);
		round(SIPHON, REST);
		assertEquals(40, theirs.currentMana);
		// Siphon moves half of its 20 damage as mana, 10, from the enemy to the player.
		assertEquals(20, mine.currentMana);
		round(LEECH, REST);
		assertEquals(32, theirs.currentMana);
		// Leech moves a flat 8 mana: the enemy drops from 40 to 32 and the player rises from 20 to
		// 28.
		assertEquals(28, mine.currentMana);
		round(BURN, REST);
		assertEquals(26, theirs.currentMana);
		round(FOCUS, REST);
		// 28 plus 15 would be 43, but mana is capped at the maximum of 40.
		assertEquals(40, mine.currentMana);
	}

	/** Shields act on the attack's original damage (30 here), in the order the defender got them. */
	@Test
	public void shieldsAndReflect() {
		duel(pet(1, 100, 0, 30, bite(),
				ability(FIRE, "Fireball", 0, effect("attack", "fire", 30))),
			pet(2, 200, 30, 10, rest(), ability(WARD, "Ward", 0, effect("mana_shield", null, 0.5, "self", 1)),
				passive(PASSIVE, effect("shield", "physical", 5)), passive(PASSIVE + 1, effect("resistance", "fire", 0.5)),
				passive(PASSIVE + 2, effect("reflect_shield", null, 0.2)), passive(PASSIVE + 3, effect("return_damage", null, 3)),
				passive(PASSIVE + 4, effect("mana_absorb", "fire", 0.5))));
		// Mana starts at 0 so the mana gained from the fireball can be seen.
		theirs.currentMana = 0;
		round(BITE, REST);
		assertEquals(175, theirs.currentLife);
		// Reflect returns 20% of the 30, which is 6, and return damage adds a flat 3.
		assertEquals(100 - 6 - 3, mine.currentLife);
		// Mana absorb only takes fire, so the physical bite leaves mana at 0.
		assertEquals(0, theirs.currentMana);
		round(FIRE, WARD);
		// Fire resistance halves 30 to 15, and the physical shield does not apply.
		assertEquals(160, theirs.currentLife);
		assertEquals(82, mine.currentLife);
		// Mana absorb turns half of the fire 30 into 15 mana.
		assertEquals(15, theirs.currentMana);
		round(BITE, REST); // the mana shield turns 7 mana into 14 less damage, for one attack
		assertEquals(160 - 25 + 14, theirs.currentLife);
		assertEquals(8, theirs.currentMana);
		round(BITE, REST);
		// Ward lasted one attack, so the full 25 comes through and mana stays at 8.
		assertEquals(149 - 25, theirs.currentLife);
		assertEquals(8, theirs.currentMana);
	}

	/** Seed 12345 draws 1, 31, 82 (abs(next()) % 100): a 30% chance comes up on the first draw only, 50% on two. */
	@Test
	public void chancesFollowTheSeededDraws() {
		duel(pet(1, 100, 0, 20, bite(), ability(CRUSH, "Crush", 0, effect("percent_attack", "physical", 0.5)),
				passive(PASSIVE, effect("critical_hit", null, 0.5))), pet(2, 200, 0, 10, rest()));
		// The percent attack takes half of 200 and is never doubled.
		round(CRUSH, REST); // draw 1: a percent attack can't be critical
		assertEquals(100, theirs.currentLife);
		round(BITE, REST); // draw 31: critical, twice the damage
		// The critical bite deals 20 times 2, which is 40.
		assertEquals(60, theirs.currentLife);
		round(BITE, REST); // draw 82
		// 82 is above the 50% chance, so the bite does its plain 20.
		assertEquals(40, theirs.currentLife);

		duel(pet(1, 100, 0, 20, bite()), pet(2, 200, 0, 10, rest(), passive(PASSIVE, effect("evade", null, 0.3))));
		round(BITE, REST);
		// Draw 1 is under the 30% evade, so no damage gets through.
		assertEquals(200, theirs.currentLife);
		assertTrue(battle.currentBattle().evaded);
		round(BITE, REST);
		// Draw 31 is over 30, so the bite lands for 20.
		assertEquals(180, theirs.currentLife);

		duel(pet(1, 100, 0, 20, bite(), rest()), pet(2, 200, 0, 10, ability(HEX, "Hex", 0, effect("miss_chance", null, 0.3, "enemy", 1))));
		round(REST, HEX);
		// This is called alone, so the missed flag checked next belongs to this bite.
		assertTrue(battle.performPetTurn(BITE));
		assertEquals(200, theirs.currentLife);
		assertTrue(battle.currentBattle().missed);

		duel(pet(1, 100, 0, 20, ability(DAZE, "Daze", 0, effect("stun_chance", null, 0.3), effect("physical_attack", "physical", 1.0))),
			pet(2, 200, 0, 10, rest()));
		assertTrue(battle.performPetTurn(DAZE)); // stunned: the enemy's turn is skipped
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn, battle.currentStage);
		assertFalse(theirs.stunned());
		assertTrue(battle.performPetTurn(DAZE));
		// Two Dazes land 20 each; the second draw, 31, misses the 30% stun, so the enemy moves
		// next.
		assertEquals(160, theirs.currentLife);
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageEnemyTurn, battle.currentStage);
	}

	@Test
	public void boostsAndPurge() {
		duel(pet(1, 100, 0, 20, bite(), ability(RAGE, "Rage", 0, effect("boost_attack", "physical", 10, "self", 1)),
				ability(STRIP, "Strip", 0, effect("purge", null, 0, "enemy", 0), effect("amplify_attack", null, 0.5), effect("physical_attack", "physical", 1.0)),
				ability(CLEANSE, "Cleanse", 0, effect("purge", null, 0))),
			pet(2, 300, 0, 10, rest(), ability(WARD, "Ward", 0, effect("shield", null, 5, "self", 2)),
				ability(POISON, "Poison", 0, effect("damage", null, 4, "enemy", 3))));
		// Both buffs are in place before the bite: the player's boost and the enemy's shield.
		round(RAGE, WARD);
		round(BITE, POISON); // boosted by 10, shielded by 5
		// The bite's 25 comes off the 300 life.
		assertEquals(275, theirs.currentLife);
		// The poison's first tick of 4 lands at once.
		assertEquals(96, mine.currentLife);
		round(STRIP, REST); // the shield purged, 50% amplified, poison ticks once
		// The boost has run out, so 20 amplified by half gives 30, and 275 drops to 245.
		assertEquals(245, theirs.currentLife);
		// This is the poison's second tick of 4.
		assertEquals(92, mine.currentLife);
		round(CLEANSE, REST); // my poison purged
		assertEquals(92, mine.currentLife);
	}
}
