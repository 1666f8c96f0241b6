/*
 * Tests the practice arena reached from Home's Battle screen. The arena is a pager of opponent
 * cards with one Fight! button that starts a battle against the card shown. arena() skips the
 * tutorial and waits for the two seeded opponents, and fightMira() pages to the second card and
 * follows to the battle. After a won battle the opponent cards load again, so the test changes the
 * server beforehand to make the reloaded cards differ.
 */
package com.evvetor.monsterkingdom;

import static com.evvetor.monsterkingdom.ShopActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.evvetor.monsterkingdom.view.ZPopupQueue;
import com.evvetor.standin.GameServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class TrainingArenaActivityTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	/** A player past the tutorial goes Home, Battle, Practice: the opponents Rowan and Mira. */
	static TrainingArenaActivity arena() {
		// arena() itself skips the tutorial, so callers must add the player before calling it.
		GameHost.pastTutorial();
		Activity battles = GameHost.battles();
		battles.findViewById(R.id.practiceButton).performClick();
		TrainingArenaActivity arena = GameHost.follow(battles);
		shows(arena, "Choose Champs | Fight! | Rowan | Training hard! | 6 | 4 | Mira | Anyone up for a spar? | 4 |");
		return arena;
	}

	/** Swipes on to Mira and taps Fight!. */
	static BattleActivity fightMira(TrainingArenaActivity arena) {
		// Page index 1 is the second opponent card.
		arena.pager.setCurrentItem(1);
		shows(arena, "| Mira | Anyone up for a spar? | 4 | 2 |"); // her battle cost on the energy tip
		arena.findViewById(R.id.goFight).performClick();
		return GameHost.follow(arena);
	}

	@Test
	public void practiceAgainstAnotherTrainer() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		// A low life of 20 means the single Attack below wins the battle.
		BattleActivityTest.pet(6).put("total_life", 20);
		TrainingArenaActivity arena = arena();
		BattleActivity battle = fightMira(arena);
		((List<?>) GameServer.rows("trainers", "username", "Rowan").get(0).get("active_team_ids")).clear(); // the opponents load again: Mira and Zed
		// A second player under its own login id is added while the battle runs, so it only
		// appears when the arena reloads; its returned id is checked against the last fight's
		// intent.
		int zed = GameServer.addPlayer("another-install", "Zed");
		assertEquals("terajima_shrine", battle.getIntent().getStringExtra(BattleActivity.BACKGROUND));
		BattleActivityTest.fight(battle, "Attack");
		GameHost.waitFor(battle::isFinishing);
		GameHost.back(battle, arena);
		// The win costs 2 energy and adds 25 dollars and 8 rating points, from 1000 to 1008.
		shows(arena, "Ash | 1008 | 18 / 20  energy | 125 |", "[dialog] +25 | dollars | +8.00 | rating points | +30 |");
		assertEquals(R.drawable.battleresults_victorytext, BattleActivityTest.resultImage());
		// shows returns the matched screen text, so the reloaded cards can be checked for the
		// absence of the trainer whose team was emptied.
		assertFalse(shows(arena, "| Mira | Anyone up for a spar? | 4 |", "| Zed |").contains("Rowan"));
		ZPopupQueue.getSharedQueue().getCurrentPopup().getView().findViewById(R.id.wallButton).performClick();
		WallActivityTest.post("Good fight!");
		// The post made from the result popup must land exactly once on recipient 6's wall.
		GameHost.waitFor(() -> GameServer.rows("wall_entries", "recipient_id", 6, "body", "Good fight!").size() == 1);
		arena.findViewById(R.id.goFight).performClick(); // the second card, now Zed's
		assertEquals(zed, GameHost.follow(arena).getIntent().getIntExtra("enemy_trainer", 0));
	}

	@Test
	public void withoutChampsThereIsNoFight() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		((List<?>) GameServer.trainer(GameHost.loginId()).get("active_team_ids")).clear();
		// With the player's own active team emptied above, Fight! is refused with a popup and no
		// battle starts.
		TrainingArenaActivity arena = arena();
		arena.findViewById(R.id.goFight).performClick();
		shows(arena, "[dialog] You need to choose your champs first!");
		assertNull(shadowOf(arena).getNextStartedActivity());
	}
}
