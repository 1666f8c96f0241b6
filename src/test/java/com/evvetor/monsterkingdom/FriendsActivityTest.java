package com.evvetor.monsterkingdom;

import static com.evvetor.monsterkingdom.WallActivityTest.waitForText;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evvetor.monsterkingdom.view.ZPopupQueue;
import com.evvetor.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class FriendsActivityTest {
	Activity friends;

	/** Ash, who follows Rowan (online, 1120) and Mira (offline, 1040), on the Friends screen from Home. */
	@Before
	public void setUp() {
		GameHost.setUp();
		int me = GameServer.addPlayer(GameHost.loginId(), "Ash");
		// For trainer ids 5 and 6, the first friendships row gets the new player's id as
		// follower_id; get(0) fails if the server holds no such row.
		for (int followed : new int[] {5, 6}) GameServer.rows("friendships", "trainer_id", followed).get(0).put("follower_id", me);
		GameHost.pastTutorial();
		friends = WallActivityTest.menu(GameHost.start(), R.id.socialButtons, "Friends");
		// Mira is listed last, so her name showing means the list is filled.
		waitForText(friends, "Mira");
	}

	@Test
	public void onlineFirstThenRankingNamesOpenProfilesAndSparOffersAFight() {
		// The default list shows the player first, then Rowan (online) before Mira (offline).
		assertTrue(GameHost.texts(friends).endsWith("| 1000 | Ash | 1120 | Rowan | Training hard! | 1040 | Mira | Anyone up for a spar? |"));
		friends.findViewById(R.id.rankingButton).performClick();
		// Ranking numbers the three by rating: 1120, then 1040, then 1000.
		assertTrue(GameHost.texts(friends).endsWith("| 1 | 1120 | Rowan | Training hard! | 2 | 1040 | Mira | Anyone up for a spar? | 3 | 1000 | Ash |"));

		ViewGroup table = friends.findViewById(R.id.tableLayout1);
		// In ranking order, row 1 is Mira, so her name opens her profile.
		table.getChildAt(1).findViewById(R.id.nameText).performClick();
		waitForText(GameHost.follow(friends), "Mira | 1040 | Anyone up for a spar?");
		// Row 0 is Rowan; his spar button opens his profile with a fight offer.
		table.getChildAt(0).findViewById(R.id.sparButton).performClick();
		FragmentActivity spar = GameHost.follow(friends);
		waitForText(spar, "Rowan | 1120 | Training hard!");
		// The fight dialog is a fragment tagged TrainerFightDialog, and its button is tapped only
		// after it is attached.
		GameHost.waitFor(() -> spar.getSupportFragmentManager().findFragmentByTag("TrainerFightDialog") != null);
		ZPopupQueue.getSharedQueue().getCurrentPopup().getView().findViewById(R.id.fightButton).performClick();
		BattleActivity battle = GameHost.follow(spar);
		GameHost.waitFor(() -> BattleActivityTest.ready(battle));
		battle.onBackPressed();
		GameHost.waitFor(battle::isFinishing);
		// GameHost.back hands the battle's result to the spar screen and resumes it, as the system
		// would after the battle finishes.
		GameHost.back(battle, spar);
		// Leaving the battle early earns no dollars and costs 4.00 rating points.
		waitForText(spar, "[dialog] +0 | dollars | -4.00 | rating points |");
		ZoneLauncherTest.closePopup();
		assertNull(ZPopupQueue.getSharedQueue().getCurrentPopup()); // the profile loaded again and the spar started once
	}

	@Test
	public void findOpensTheProfileOfTheTrimmedNameAndAlertsOnUnknownOrEmptyNames() {
		friends.findViewById(R.id.findButton).performClick();
		Activity find = GameHost.follow(friends);
		EditText name = find.findViewById(R.id.editText1);
		// Three spaces trim to an empty name, so that alert reads "named ." with nothing before
		// the period.
		for (String unknown : new String[] {"nobody", "   "}) {
			name.setText(unknown);
			find.findViewById(R.id.buttonWithAutohighlight1).performClick();
			waitForText(find, "[dialog] Sorry, we couldn't find a trainer named " + unknown.trim() + ".");
			SignupTest.popup().findViewById(R.id.doneButton).performClick();
		}
		// Neither unknown name started a profile.
		assertNull(shadowOf(find).getNextStartedActivity());
		// Surrounding spaces are trimmed and the lowercase name still finds Mira.
		name.setText("  mira ");
		find.findViewById(R.id.buttonWithAutohighlight1).performClick();
		waitForText(GameHost.follow(find), "Mira | 1040 | Anyone up for a spar?");
	}
}
