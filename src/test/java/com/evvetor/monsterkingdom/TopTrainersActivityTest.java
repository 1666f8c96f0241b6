/*
 * Checks the leaderboard screen, opened from Home's social menu, and the rank popup on Home's
 * status bar. setUp adds the logged-in player and skips the tutorial. The leaderboard test then
 * adds rated trainers before Home starts, so they are already on the server when the list loads.
 */
package com.evvetor.monsterkingdom;

import static com.evvetor.monsterkingdom.WallActivityTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.evvetor.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class TopTrainersActivityTest {
	@Before
	public void setUp() {
		GameHost.setUp();
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		GameHost.pastTutorial();
	}

	@Test
	public void myRankScrollsToMyTintedRowAfterAGapAndTopTrainersListsTheTop() {
		// Ratings run from 2000 down to 1989, so these twelve take ranks 1 to 12, and the player,
		// at 1000, falls to rank 15.
		for (int i = 0; i < 12; i++) {
			GameServer.addPlayer("t" + i, "T" + i);
			GameServer.trainer("t" + i).put("rating", 2000.0 - i);
		}
		Activity top = WallActivityTest.menu(GameHost.start(), R.id.socialButtons, "Top Trainers");
		waitForText(top, "Ash");
		// The player's own rank view opens with a row of "..." marking the gap, then shows ranks
		// 10 through the player's own.
		assertEquals("... | ... | ... | 10 | 1991 | T9 | 11 | 1990 | T10 | 12 | 1989 | T11 | 13 | 1120 | Rowan | 14 | 1040 | Mira | 15 | 1000 | Ash |", GameHost.texts(top));
		ViewGroup rows = top.findViewById(R.id.linearLayout1);
		// Child 0 is the gap row and children 1 to 5 are ranks 10 to 14, so child 6 is the
		// player's row; it is the only tinted one.
		assertEquals(0x7f00ff00, ((ColorDrawable) rows.getChildAt(6).getBackground()).getColor());
		assertNull(rows.getChildAt(5).getBackground());
		GameHost.waitFor(() -> top.findViewById(R.id.scrollView1).getScrollY() > 0); // the scroll is posted behind the next frame's layout
		// Tapping the gap row opens nothing.
		rows.getChildAt(0).performClick();
		assertNull(shadowOf(top).getNextStartedActivity());

		top.findViewById(R.id.topTrainersButton).performClick();
		waitForText(top, "T0");
		assertTrue(GameHost.texts(top).startsWith("1 | 2000 | T0 | 2 | 1999 | T1 |"));
		// The Top Trainers view lists ranks 1 to 10 and stops there.
		assertTrue(GameHost.texts(top).endsWith("| 10 | 1991 | T9 |"));
		// Child 1 is rank 2's row, and tapping it opens that trainer's profile, which shows the
		// name and the rating of 1999.
		rows.getChildAt(1).performClick();
		waitForText(GameHost.follow(top), "T1 | 1999");
	}

	@Test
	public void statusBarRankShowsRankInfo() {
		GameServer.trainer(GameHost.loginId()).put("rank", 2);
		Activity home = GameHost.start();
		home.findViewById(R.id.trainerRank).performClick();
		// Rank 2 on the trainer row opens a popup describing the Silver tier.
		waitForText(home, "[dialog] 1100+ rating | Silver | Reach a rating of 1100.");
	}
}
