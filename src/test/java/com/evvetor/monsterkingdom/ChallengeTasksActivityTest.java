/*
 * Walks the challenge flow. picker() goes past the tutorial and opens Challenges from the battle
 * screen. letsGo enters the first challenge and checks its two tasks. win fights the current task
 * with Attack and checks the results popup on return. One test wins the whole challenge task by
 * task; the other runs with an empty team and expects the battle to refuse.
 */
package com.evvetor.monsterkingdom;

import static com.evvetor.monsterkingdom.ShopActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evvetor.standin.GameServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class ChallengeTasksActivityTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	/** Home, Battle, Challenges: the picker; the first challenge's Let's go: its tasks. */
	static ChallengePickerActivity picker() {
		// Needs the player to be added first, as both tests do before calling it.
		GameHost.pastTutorial();
		Activity battles = GameHost.battles();
		battles.findViewById(R.id.challengesButton).performClick();
		return GameHost.follow(battles);
	}

	static ChallengeTasksActivity letsGo(ChallengePickerActivity picker) {
		picker.findViewById(R.id.letsgo).performClick();
		ChallengeTasksActivity tasks = GameHost.follow(picker);
		shows(tasks, "your challenge team | Face Vex | 6 | 6 | Face Coach Bob | 2 | 2 | 5 |");
		return tasks;
	}

	/** Fight! on the task showing, a battle won with Attack, and the results on return. */
	static void win(ChallengeTasksActivity tasks, String results) {
		tasks.findViewById(R.id.goFight).performClick();
		BattleActivity battle = GameHost.follow(tasks);
		BattleActivityTest.fight(battle, "Attack");
		GameHost.waitFor(battle::isFinishing);
		GameHost.back(battle, tasks);
		shows(tasks, results);
		ZoneLauncherTest.closePopup();
	}

	@Test
	public void winAChallengeTaskByTask() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		// 200 attack lets Attack win each fight quickly.
		BattleActivityTest.pet(GameServer.trainer(GameHost.loginId()).get("id")).put("total_attack", 200);
		ChallengePickerActivity picker = picker();
		shows(picker, "Stone Trial | Challenge Completions: 0 | 0% | Storm Trial | Challenge Completions: 0 | 0% | Complete Stone Trial first. |");
		ChallengeTasksActivity tasks = letsGo(picker);
		win(tasks, "[dialog] +80 | dollars | +120 |");
		View checkmark = tasks.currentChallenge.challengeTaskView.findViewById(R.id.checkmark);
		assertEquals(View.VISIBLE, checkmark.getVisibility());
		// The pager moves to the second task only after the checkmark's animation ends.
		GameHost.waitFor(() -> tasks.pager.getCurrentItem() == 1); // after the checkmark's animation
		// The energy tip follows the page now showing.
		assertEquals("4", ((TextView) tasks.findViewById(R.id.energyTipText)).getText().toString());
		win(tasks, "[dialog] +60 | dollars | +100 |");
		// Winning the last task also awards a monster.
		shows(tasks, "[dialog] You found a Rockling!");
		ZoneLauncherTest.closePopup();
		tasks.finish();
		// Going back to the picker shows the challenge counted as completed.
		GameHost.back(tasks, picker);
		shows(picker, "Stone Trial | Challenge Completions: 1 | 100% |");
	}

	@Test
	public void withoutATeamTheBattleIsNotConfigured() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		((List<?>) GameServer.trainer(GameHost.loginId()).get("active_team_ids")).clear();
		ChallengeTasksActivity tasks = letsGo(picker());
		tasks.findViewById(R.id.goFight).performClick();
		BattleActivity battle = GameHost.follow(tasks);
		shows(battle, "[dialog] Battle not configured properly!");
		// After the error, the battle screen closes itself.
		assertTrue(battle.isFinishing());
		GameHost.back(battle, tasks);
		shows(tasks, "Face Vex");
	}
}
