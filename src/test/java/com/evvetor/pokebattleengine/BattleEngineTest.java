/*
 * Builds battle pets and abilities from plain maps passed to initWithData, seeds every battle with
 * 12345, and drives MultiPetBattle through picks, turns, swaps, sudden death, the AI's choice,
 * replay checking and win prediction. The static builders are also imported by BattleEffectsTest.
 * setUp builds a fixed one-on-one fight with both pets already picked, so each test starts at the
 * player's turn. A delegate collects every batch of events it receives into delivered.
 */
package com.evvetor.pokebattleengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** A seeded battle between two pets built from ability data, run the way BattleActivity drives MultiPetBattle. */
public class BattleEngineTest {
	static final int BITE = 1, FIREBALL = 2;

	/** An attack is performed by its owner on the opponent: its target is "self", not "enemy". */
	static HashMap effect(String name, String element, Number value) {
		// The defaults are target self and duration 0; effects that hit the enemy or last longer
		// need the five-argument form.
		return effect(name, element, value, "self", 0);
	}

	static HashMap effect(String name, String element, Number value, String target, int duration) {
		HashMap e = new HashMap();
		e.put("name", name);
		e.put("element", element);
		// The single value is wrapped in a one-element list under the values key.
		e.put("values", Arrays.asList(value));
		e.put("target", target);
		e.put("duration", duration);
		return e;
	}

	static BattleAbility ability(int id, String name, int manaCost, HashMap... effects) {
		return ability(id, name, manaCost, false, effects);
	}

	static BattleAbility passive(int id, HashMap effect) {
		return ability(id, "Passive", 0, true, effect);
	}

	/**
	 * The ability's element is its first effect's, so at least one effect is required; an empty
	 * effects array throws at effects[0].
	 */
	static BattleAbility ability(int id, String name, int manaCost, boolean passive, HashMap... effects) {
		HashMap data = new HashMap();
		data.put("id", id);
		data.put("name", name);
		// The mana cost is likewise a one-element list.
		data.put("mana_costs", Arrays.asList(manaCost));
		data.put("passive", passive);
		data.put("element", effects[0].get("element"));
		data.put("effects", Arrays.asList(effects));
		BattleAbility ability = new BattleAbility();
		ability.initWithData(data);
		return ability;
	}

	static BattleAbility bite() {
		return ability(BITE, "Bite", 0, effect("physical_attack", "physical", 1.0));
	}

	static BattlePet pet(int id, int life, int mana, int attack, BattleAbility... abilities) {
		BattlePet pet = new BattlePet();
		pet.petId = id;
		pet.totalAttack = attack;
		// The abilities are copied into a resizable ArrayList, since Arrays.asList alone gives a
		// fixed-size list.
		pet.initWithLife(life, mana, new ArrayList<BattleAbility>(Arrays.asList(abilities)));
		return pet;
	}

	static MultiPetBattle start(List<BattlePet> pets, List<BattlePet> enemies, boolean playerFirst, MultiPetBattleDelegate delegate) {
		MultiPetBattle battle = new MultiPetBattle();
		battle.initWithBattlePets(pets, enemies);
		// Every battle draws from seed 12345; BattleEffectsTest's chance figures depend on that
		// seed.
		battle.setRandomSeed(12345);
		battle.startWithDelegate(delegate, playerFirst);
		return battle;
	}

	BattlePet mine, theirs;
	MultiPetBattle battle;
	/**
	 * Holds events in the order they were delivered; the sudden death test reads the last one.
	 */
	List<BattleEvent> delivered = new ArrayList<BattleEvent>();

	@Before
	public void setUp() {
		Battle.suddenDeathTurns = 20;
		// The player's pet has 100 life, 20 mana and 25 attack, with a Fireball that costs 10; the
		// enemy has 60 life, no mana and 10 attack.
		BattleAbility fireball = ability(FIREBALL, "Fireball", 10, effect("attack", "fire", 30));
		mine = pet(100, 100, 20, 25, bite(), fireball);
		theirs = pet(200, 60, 0, 10, bite());

		battle = start(Arrays.asList(mine), Arrays.asList(theirs), true, new MultiPetBattleDelegate() {
			public void battleDidCompleteEvents(List<BattleEvent> events) {
				delivered.addAll(events);
			}
		});
		battle.pickPlayerPet(mine);
		battle.pickEnemyPet(theirs);
	}

	@Test
	public void seededBattleIsWonAndFollowsTheAbilityValues() {
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn, battle.currentStage);

		assertTrue(battle.performPetTurn(FIREBALL));
		// The Fireball's 30 takes 60 down to 30, and it costs 10 of the 20 mana.
		assertEquals(30, theirs.currentLife);
		assertEquals(10, mine.currentMana);
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageEnemyTurn, battle.currentStage);

		assertTrue(battle.performAIEnemyTurn());
		assertEquals(90, mine.currentLife);

		assertTrue(battle.performPetTurn(BITE));
		// The bite deals the pet's 25 attack, leaving 5.
		assertEquals(5, theirs.currentLife);
		assertEquals(10, mine.currentMana);

		assertTrue(battle.performAIEnemyTurn());
		assertEquals(80, mine.currentLife);
		assertTrue(battle.performPetTurn(FIREBALL));
		// Life stops at 0 instead of going to -25, and the second Fireball spends the last 10
		// mana.
		assertEquals(0, theirs.currentLife);
		assertEquals(0, mine.currentMana);

		assertTrue(battle.didEnd());
		assertTrue(battle.currentBattle().didWin());
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageCompleted, battle.currentStage);

		List<BattleEvent> log = battle.currentBattle().battleLog;
		int[][] expected = {{100, FIREBALL}, {200, BITE}, {100, BITE}, {200, BITE}, {100, FIREBALL}};
		// There is one event per move, plus the knockout.
		assertEquals(expected.length + 1, log.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], log.get(i).petId);
			// Each move event carries its ability id in value.
			assertEquals(expected[i][1], log.get(i).value);
		}
		assertEquals(BattleEvent.BattleEventType.BattleEventKnockedOut, log.get(expected.length).type);
		assertEquals(200, log.get(expected.length).petId);
		assertTrue(delivered.size() > 0);
	}

	@Test
	public void abilityWithoutEnoughManaIsRefused() {
		mine.currentMana = 5;
		assertFalse(battle.performPetTurn(FIREBALL));
		// The refused move leaves the enemy's life, the stage and the turn count unchanged.
		assertEquals(60, theirs.currentLife);
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn, battle.currentStage);
		assertEquals(0, battle.getBattleTurnCount());
	}

	@Test
	public void suddenDeathAddsHalfTheDamageForEachTurnPairPastTheLimit() {
		Battle.suddenDeathTurns = 2;
		assertTrue(battle.performPetTurn(BITE));
		assertTrue(battle.performAIEnemyTurn());
		assertEquals(90, mine.currentLife);
		// The warning event arrives once turn 2 reaches the limit, with no extra damage yet, since
		// the player is at 90 after a plain 10.
		assertEquals(BattleEvent.BattleEventType.BattleEventSuddenDeath, delivered.get(delivered.size() - 1).type);
		assertTrue(battle.performPetTurn(BITE)); // turn 3 counts as 2
		assertEquals(10, theirs.currentLife);
		assertTrue(battle.performAIEnemyTurn()); // turn 4: 10 + 2 * 50%
		assertEquals(70, mine.currentLife);
	}

	/** A swap is free; the winner of a fight waits for the loser's next pick, who then moves first. */
	@Test
	public void teamsArePickedInTurnAndSwapped() {
		BattlePet a = pet(101, 10, 0, 50, bite());
		BattlePet b = pet(102, 20, 0, 50, bite());
		BattlePet x = pet(201, 40, 0, 20, bite());
		BattlePet y = pet(202, 40, 0, 20, bite());
		battle = start(Arrays.asList(a, b), Arrays.asList(x, y), true, null);
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerPetPick, battle.currentStage);
		battle.pickPlayerPet(a);
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageEnemyPetPick, battle.currentStage);
		battle.pickEnemyPet(x);
		// Swapping in before the first move costs no turn: it is still the player's turn, and only
		// a is left to pick.
		assertTrue(battle.swapPlayerPetId(b.petId));
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn, battle.currentStage);
		assertEquals(Arrays.asList(a), battle.availablePets);
		// b's 50 knocks out x's 40 in one bite, so the enemy picks next.
		assertTrue(battle.performPetTurn(BITE));
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageEnemyPetPick, battle.currentStage);
		battle.pickEnemyPet(y);
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageEnemyTurn, battle.currentStage);
		// y moves first, and its 20 knocks out b's 20 life, so the player picks again.
		assertTrue(battle.performEnemyTurn(BITE));
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerPetPick, battle.currentStage);
		battle.pickPlayerPet(a);
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn, battle.currentStage);
		assertTrue(battle.performPetTurn(BITE));
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageCompleted, battle.currentStage);
		assertTrue(battle.didEnd());
		assertEquals(Arrays.asList(b, a), battle.pickedPets); // the swapped-in b, then a: each monster that fought
		assertEquals(Arrays.asList(x, y), battle.pickedEnemies);
		// There is one Battle per fight: b beat x, b lost to y, and a beat y.
		boolean[] won = {true, false, true};
		int[] fighter = {102, 102, 101};
		for (int i = 0; i < won.length; i++) {
			assertEquals(won[i], battle.battles.get(i).didWin());
			assertEquals(fighter[i], battle.battles.get(i).getPet().petId);
		}
	}

	/** Biting first would let the player hit back before the kill; the search takes the 15-damage finisher at once. */
	@Test
	public void enemyAIChoosesTheFinishingMove() {
		final int FINISHER = 3;
		mine = pet(100, 100, 0, 25, bite());
		theirs = pet(200, 60, 20, 10, bite(),
				ability(FINISHER, "Finisher", 10, effect("attack", "fire", 15)));
		// The player does not move first, so the enemy's AI acts before any player move.
		battle = start(Arrays.asList(mine), Arrays.asList(theirs), false, null);
		battle.pickPlayerPet(mine);
		battle.pickEnemyPet(theirs);
		// 12 life is more than the bite's 10 but not the finisher's 15.
		mine.currentLife = 12;
		assertTrue(battle.performAIEnemyTurn());
		assertEquals(0, mine.currentLife);
		assertEquals(10, theirs.currentMana);
		assertEquals(FINISHER, battle.currentBattle().battleLog.get(0).value);
		assertTrue(battle.currentBattle().didLose());
	}

	/** Replaying a log that knocks the enemy out gives the won battle back. */
	@Test
	public void replayedKnockoutIsAValidBattle() {
		List<BattleEvent> events = Arrays.asList(BattleEvent.logWithPetId(100, FIREBALL), BattleEvent.logWithPetId(200, BITE),
				BattleEvent.logWithPetId(100, FIREBALL));
		// Fireball, bite, Fireball: 60 less 30 less 30 reaches the knockout. The replay runs on
		// setUp's own pets, whose life is read afterward.
		Battle replay = Battle.validBattle(mine, theirs, events, true, true, 12345, 20);
		assertTrue(replay != null && replay.didWin());
		assertEquals(0, theirs.currentLife);
	}

	/** Even fights go to whoever hits first; a stunned pet loses its first turn, in the prediction as in the battle. */
	@Test
	public void aStunnedPetIsPredictedToLoseAnEvenFight() {
		mine = pet(100, 100, 0, 10, bite());
		theirs = pet(200, 100, 0, 10, bite());
		battle = start(Arrays.asList(mine), Arrays.asList(theirs), true, null);
		battle.pickPlayerPet(mine);
		battle.pickEnemyPet(theirs);
		// Both pets have 100 life and 10 attack, so the pet that moves first lands the last hit.
		assertTrue(BattlePetAI.willWinAgainst(mine, theirs));
		StunnedEffect.getInstance().apply(theirs, mine, 1);
		// After StunnedEffect is applied with duration 1, the prediction flips to a loss.
		assertFalse(BattlePetAI.willWinAgainst(mine, theirs));
	}
}
