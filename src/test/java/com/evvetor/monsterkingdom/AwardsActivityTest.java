/*
 * Checks the profile's awards screen tab by tab, then its stats screen, for a trainer with five
 * completed tasks and one monster. tab() taps a tab and strips the fixed header text, so each
 * assertion sees only that tab's own content. The awards tab is then reopened to tap one award and
 * read its details dialog.
 */
package com.evvetor.monsterkingdom;

import static com.evvetor.monsterkingdom.WallActivityTest.waitForText;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evvetor.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class AwardsActivityTest {
	@Before
	public void setUp() {
		GameHost.setUp();
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		GameHost.pastTutorial();
	}

	static String tab(Activity awards, int id) {
		awards.findViewById(id).performClick();
		GameHost.idle();
		// The header string ends with a separator and a space, so what remains starts at the tab's
		// first text.
		return GameHost.texts(awards).replace("Ash's Awards | Awards | Found | Mastered | Arena | ", "");
	}

	@Test
	public void profileAwardsTabsWithProgressAwardBlurbAndStats() {
		GameServer.trainer(GameHost.loginId()).put("tasks_completed", 5);
		Activity profile = WallActivityTest.menu(GameHost.start(), R.id.menuButtons, "Profile");
		waitForText(profile, "Ash | 1000 |");
		profile.findViewById(R.id.awardsButton).performClick();
		Activity awards = GameHost.follow(profile);
		waitForText(awards, "awards unlocked");
		assertEquals("33% | 1 / 3 awards unlocked |", tab(awards, R.id.awardsTab)); // Hard Worker done, Collector 1/3, Brawler 0, Champion hidden
		assertEquals("1 / 5 monsters found |", tab(awards, R.id.foundTab));
		assertEquals("0 / 5 monsters mastered |", tab(awards, R.id.masteredTab));
		assertEquals("Season 1 | rating | 1000 |", tab(awards, R.id.arenaTab));
		tab(awards, R.id.awardsTab);
		// The first row of the awards table holds the three visible awards; the second cell is
		// Collector.
		ViewGroup cells = (ViewGroup) ((ViewGroup) awards.findViewById(R.id.tableLayout1)).getChildAt(0);
		assertEquals(3, cells.getChildCount());
		((ViewGroup) cells.getChildAt(1)).getChildAt(0).performClick();
		// Owning one of three monsters gives 33% complete.
		waitForText(awards, "[dialog] Collector | Own 3 monsters. | 33% complete |");

		// The profile activity is still alive, so its stats button opens the next screen.
		profile.findViewById(R.id.statsButton).performClick();
		Activity stats = GameHost.follow(profile);
		waitForText(stats, "Money");
		assertEquals("Ash's Stats | Battles | Won: 0 | Lost: 0 | Monsters | Owned: 1 | Highest level: 1 | Training | Tasks completed: 5 | Money: 100 |", GameHost.texts(stats));
	}
}
