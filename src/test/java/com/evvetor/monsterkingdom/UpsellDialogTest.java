/*
 * Checks the three answers to tapping Fight! with no energy. Which answer comes depends on whether
 * the free recharge has been used and how many mushrooms the player holds: a free recharge, a paid
 * one for 10 mushrooms, or a hand-off to the mushroom shop. fightWithoutEnergy sets the player's
 * fields, opens the practice arena and taps Fight!.
 */
package com.evvetor.monsterkingdom;

import static com.evvetor.monsterkingdom.ShopActivityTest.requests;
import static com.evvetor.monsterkingdom.ShopActivityTest.shows;
import static com.evvetor.monsterkingdom.ShopActivityTest.tapPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evvetor.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class UpsellDialogTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	/** A player out of energy goes Home, Battle, Practice and taps Fight!. */
	static Activity fightWithoutEnergy(boolean rechargedBefore, int tokens) {
		// The first two values go to ShopActivityTest.player, and the rest follow as field name
		// and value pairs: energy at 0 and the free-recharge flag as given.
		ShopActivityTest.player(100, tokens, "current_energy", 0, "recharge_redeemed", rechargedBefore);
		Activity battles = GameHost.battles();
		battles.findViewById(R.id.practiceButton).performClick();
		Activity arena = GameHost.follow(battles);
		// Waits for the zero energy bar and an opponent card, so the tap below reaches a loaded
		// arena.
		shows(arena, "0 / 20  energy", "Rowan");
		arena.findViewById(R.id.goFight).performClick();
		return arena;
	}

	@Test
	public void firstShortfallGivesAFreeRecharge() {
		Activity arena = fightWithoutEnergy(false, 20);
		shows(arena, "[dialog] Oh no, you're out of energy! Here, I have some mushrooms that will help you recharge your energy.");
		tapPopup(arena, R.id.doneButton);
		shows(arena, "20 / 20  energy | 100 | 20 |");
		// The free recharge is claimed as reward 100 marked as tutorial.
		assertTrue(GameServer.requests.stream().anyMatch(r -> r.startsWith("POST rewards") && r.contains("\"id\":\"100\",\"tutorial\":true")));
	}

	@Test
	public void laterShortfallsRechargeForMushrooms() {
		Activity arena = fightWithoutEnergy(true, 12);
		shows(arena, "[dialog] You don't have enough energy to fight this trainer! Recharge your energy for 10 mushrooms?");
		tapPopup(arena, R.id.buttonWithAutohighlight1);
		// The 12 mushrooms less the cost of 10 leave 2.
		shows(arena, "20 / 20  energy | 100 | 2 |", "[dialog] Your energy is full again!");
	}

	@Test
	public void tooFewMushroomsLeadToTheMushroomShop() {
		Activity arena = fightWithoutEnergy(true, 5);
		shows(arena, "Recharge your energy for 10 mushrooms?");
		tapPopup(arena, R.id.buttonWithAutohighlight1);
		shows(arena, "[dialog] You need more mushrooms for that!");
		// With only 5 of the 10 mushrooms, the second popup's button opens the mushroom shop.
		tapPopup(arena, R.id.buttonWithAutohighlight1);
		assertEquals(MushroomshopActivity.class, GameHost.follow(arena).getClass());
		// No reward is claimed when the player can't pay.
		assertEquals(0, requests("POST rewards"));
	}
}
