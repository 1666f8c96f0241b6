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
		HashMap e = new HashMap();
		e.put("name", name);
		e.put("element", element);
		e.put("values", Arrays.asList(value));
		e.put("target", "self");
		e.put("duration", 0);
		return e;
	}

	static BattleAbility ability(int id, String name, int manaCost, HashMap effect) {
		HashMap data = new HashMap();
		data.put("id", id);
		data.put("name", name);
		data.put("mana_costs", Arrays.asList(manaCost));
		data.put("passive", false);
		data.put("element", effect.get("element"));
		data.put("effects", Arrays.asList(effect));
		BattleAbility ability = new BattleAbility();
		ability.initWithData(data);
		return ability;
	}

	static BattlePet pet(int id, int life, int mana, int attack, BattleAbility... abilities) {
		BattlePet pet = new BattlePet();
		pet.petId = id;
		pet.totalAttack = attack;
		pet.initWithLife(life, mana, new ArrayList<BattleAbility>(Arrays.asList(abilities)));
		return pet;
	}

	BattlePet mine, theirs;
	MultiPetBattle battle;
	List<BattleEvent> delivered = new ArrayList<BattleEvent>();

	@Before
	public void setUp() {
		Battle.suddenDeathTurns = 20;
		BattleAbility bite = ability(BITE, "Bite", 0, effect("physical_attack", "physical", 1.0));
		BattleAbility fireball = ability(FIREBALL, "Fireball", 10, effect("attack", "fire", 30));
		mine = pet(100, 100, 20, 25, bite, fireball);
		theirs = pet(200, 60, 0, 10, ability(BITE, "Bite", 0, effect("physical_attack", "physical", 1.0)));

		battle = new MultiPetBattle();
		battle.initWithBattlePets(Arrays.asList(mine), Arrays.asList(theirs));
		battle.setRandomSeed(12345);
		battle.startWithDelegate(new MultiPetBattleDelegate() {
			public void battleDidCompleteEvents(List<BattleEvent> events) {
				delivered.addAll(events);
			}
		}, true);
		battle.pickPlayerPet(mine);
		battle.pickEnemyPet(theirs);
	}

	@Test
	public void seededBattleIsWonAndFollowsTheAbilityValues() {
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn, battle.currentStage);

		assertTrue(battle.performPetTurn(FIREBALL));
		assertEquals(30, theirs.currentLife);
		assertEquals(10, mine.currentMana);
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageEnemyTurn, battle.currentStage);

		assertTrue(battle.performAIEnemyTurn());
		assertEquals(90, mine.currentLife);

		assertTrue(battle.performPetTurn(BITE));
		assertEquals(5, theirs.currentLife);
		assertEquals(10, mine.currentMana);

		assertTrue(battle.performAIEnemyTurn());
		assertEquals(80, mine.currentLife);
		assertTrue(battle.performPetTurn(FIREBALL));
		assertEquals(0, theirs.currentLife);
		assertEquals(0, mine.currentMana);

		assertTrue(battle.didEnd());
		assertTrue(battle.currentBattle().didWin());
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageCompleted, battle.currentStage);

		List<BattleEvent> log = battle.currentBattle().battleLog;
		int[][] expected = {{100, FIREBALL}, {200, BITE}, {100, BITE}, {200, BITE}, {100, FIREBALL}};
		assertEquals(expected.length + 1, log.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], log.get(i).petId);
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
		assertEquals(60, theirs.currentLife);
		assertEquals(MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn, battle.currentStage);
		assertEquals(0, battle.getBattleTurnCount());
	}
}
