/*
 * Drives the tasks screen, which opens from the zone launcher's Go button, through four cases: the
 * tutorial's first activity, finishing a whole zone, running short of energy, and the tutorial's
 * hand-off to the shop. Each case checks the shown texts, the server's rows and the tutorial step.
 * The static helpers are shared: tasks() taps Go, follows to the started screen and waits for the
 * first row to be drawn. row() and progress() read a drawn row and its progress bar's private
 * field. Each test resets the host in setUp and then adds its player to the game server before it
 * opens the launcher.
 */
package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.media.SoundPool;
import android.view.View;
import android.widget.ListView;

import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.view.BattleTaskView;
import com.evvetor.monsterkingdom.view.TaskView;
import com.evvetor.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

@RunWith(GameHostRunner.class)
public class TasksTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	/** The launcher's Go: the tasks screen once it shows its first task. */
	static TasksActivity tasks(ZoneLauncherActivity launcher) {
		launcher.findViewById(R.id.goButton).performClick();
		TasksActivity tasks = GameHost.follow(launcher);
		// getChildAt gives null until the list has laid out a row, so waiting here lets every
		// caller read row 0 straight away.
		GameHost.waitFor(() -> row(tasks, 0) != null);
		return tasks;
	}

	/**
	 * The position is an index among the ListView's currently drawn children, not an adapter
	 * position, and the result is null when that many rows are not laid out yet.
	 */
	static TaskView row(TasksActivity tasks, int position) {
		return (TaskView) ((ListView) tasks.findViewById(R.id.tasksLayout)).getChildAt(position);
	}

	static float progress(TaskView row) {
		// The percentage is a fraction of the task's goes, not of 100: completeAZone expects 1/3
		// and then 2/3 after one and two of three goes.
		return ReflectionHelpers.getField(row.findViewById(R.id.progress), "percentage");
	}

	@Test
	public void firstZoneActivityInTheTutorial() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		ZoneLauncherActivity launcher = ZoneLauncherTest.launcher(7);
		// Before the tasks screen opens, the tutorial's arrow must already point at the Go button.
		assertEquals(launcher.findViewById(R.id.goButton), launcher.arrowed);
		TasksActivity tasks = tasks(launcher);
		// A one-element array lets the anonymous observer count the changes, because a plain local
		// int can't be changed from the inner class.
		int[] changes = {0};
		((ListView) tasks.findViewById(R.id.tasksLayout)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		ZoneLauncherTest.shows(tasks, "[dialog] Doing activities with your monster will earn XP and money.");
		ZoneLauncherTest.closePopup();
		ZoneLauncherTest.shows(tasks, "| 20 / 20  energy | 100 | 20 | Gather Berries | 1 | +20 | +40 | 2 | Training Camp - 0% complete |");
		GameHost.waitFor(() -> row(tasks, 0).goButton.getAnimation() != null); // highlighted
		// The played record is cleared now, so the new_task check at the end only sees sounds from
		// this tap onward.
		SoundPool sounds = ReflectionHelpers.getField(MKMediaPlayer.getInstance(), "pool");
		shadowOf(sounds).clearPlayed();
		row(tasks, 0).goButton.performClick();
		// Energy and money move by the row's figures: 20 energy less the cost of 2 leaves 18, and
		// 100 money plus 20 gives 120.
		ZoneLauncherTest.shows(tasks, "| 18 / 20  energy | 120 |");
		ZoneLauncherTest.shows(tasks, "Training Camp - 20% complete | [dialog] +20 | dollars | +40 |");
		assertEquals(1f, progress(row(tasks, 0)), 0);
		assertTrue(changes[0] > 0); // the list is told of the task it gained
		ZoneLauncherTest.closePopup();
		GameHost.waitFor(() -> row(tasks, 1) != null);
		// Closing the reward popup moves the tutorial to step 9 and adds a second row, which is a
		// battle task.
		assertEquals(9, ZoneLauncherTest.tutorialStep());
		assertTrue(row(tasks, 1) instanceof BattleTaskView);
		ZoneLauncherTest.shows(tasks, "Fight the Training Dummy | +30 | +60 | 3 |");
		// The highlight moves to the new row's Go, and the first row stops animating.
		GameHost.waitFor(() -> row(tasks, 1).goButton.getAnimation() != null && row(tasks, 0).goButton.getAnimation() == null);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.new_task));
	}

	@Test
	public void completeAZone() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		GameServer.trainer(GameHost.loginId()).put("current_zone_id", 3); // its one task takes three goes
		ZoneLauncherActivity launcher = ZoneLauncherTest.launcher(21);
		TasksActivity tasks = tasks(launcher);
		for (int i = 1; i <= 3; i++) {
			row(tasks, 0).goButton.performClick();
			int done = i;
			// Each go costs 5 energy, so the bar reads 15, 10 and then 5.
			ZoneLauncherTest.shows(tasks, 20 - 5 * done + " / 20  energy");
			GameHost.idle();
			if (i < 3) GameHost.waitFor(() -> Math.abs(progress(row(tasks, 0)) - done / 3f) < 0.001); // the energy can show before the task's answer reaches the list
		}
		// After the third go the zone is done, and the task list is hidden behind the completion
		// screens.
		assertEquals(View.INVISIBLE, tasks.findViewById(R.id.tasksLayout).getVisibility());
		ZoneLauncherTest.shows(tasks, "| 180 | 20 | Terajima Shrine - 100% complete | You found a monster! | A wild Rockling wants to join you! | [dialog] +80 |");
		ZoneLauncherTest.closePopup();
		ZoneLauncherTest.shows(tasks, "[dialog] Level 2 | Emberpup reached level 2! |");
		ZoneLauncherTest.closePopup();
		// The action button steps through the completion screens: first the found monster, then
		// the zone summary.
		tasks.findViewById(R.id.actionButton).performClick();
		ZoneLauncherTest.shows(tasks, "[dialog] You found a Rockling!");
		ZoneLauncherTest.closePopup();
		ZoneLauncherTest.shows(tasks, "Terajima Shrine complete! | Crystal Caves is now open! |");
		tasks.findViewById(R.id.actionButton).performClick();
		Intent letsGo = shadowOf(tasks).getNextStartedActivity();
		// Only these two flags are masked, so other flags on the intent don't affect the check;
		// together they return to the existing launcher instead of stacking a new one.
		int backToLauncher = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		assertEquals(backToLauncher, letsGo.getFlags() & backToLauncher);
		// The shadow only records the started intent, so the intent is handed to the launcher's
		// onNewIntent by hand.
		GameHost.controller(launcher).newIntent(letsGo);
		GameHost.idle();
		ZoneLauncherTest.shows(launcher, "Crystal Caves | 10 |");
	}

	@Test
	public void tooLittleEnergyOpensTheEnergyUpsell() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		GameServer.trainer(GameHost.loginId()).put("current_energy", 1);
		TasksActivity tasks = tasks(ZoneLauncherTest.launcher(21));
		row(tasks, 0).goButton.performClick();
		ZoneLauncherTest.shows(tasks, "[dialog] Oh no, you're out of energy!");
		ZoneLauncherTest.shows(tasks, "| 1 / 20  energy | 100 |");
		// The refused tap must leave no trainer_tasks row on the server.
		assertTrue(GameServer.rows("trainer_tasks").isEmpty());
		ZoneLauncherTest.closePopup();
		// Closing the out-of-energy popup refills energy to 20 and queues a second popup that says
		// so.
		ZoneLauncherTest.shows(tasks, "| 20 / 20  energy |");
		ZoneLauncherTest.shows(tasks, "[dialog] Your energy is full again!");
		ZoneLauncherTest.closePopup();
	}

	@Test
	public void tutorialSendsThePlayerOnToTheShop() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		TasksActivity tasks = tasks(ZoneLauncherTest.launcher(10));
		ZoneLauncherTest.shows(tasks, "[dialog] Let's go to the shop together to get our mana wood");
		ZoneLauncherTest.closePopup();
		assertEquals(11, ZoneLauncherTest.tutorialStep());
		// Once the tutorial is at step 11, the arrow points at the back button, which leads toward
		// the shop.
		assertEquals(tasks.findViewById(R.id.backButton), tasks.arrowed);
	}
}
