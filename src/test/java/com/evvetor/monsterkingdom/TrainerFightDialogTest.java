/*
 * Covers sparring from another trainer's profile. The profile's fight button opens a dialog
 * listing the player's team, and that dialog's own fight button either starts a battle or is
 * refused for lack of energy. On the player's own profile the fight button instead shows an alert
 * offering the battle arena. Results are read from the popup texts, the recorded server requests
 * and the intents the profile starts.
 */
package com.evvetor.monsterkingdom;

import static com.evvetor.monsterkingdom.ShopActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.evvetor.monsterkingdom.view.PracticePetView;
import com.evvetor.monsterkingdom.view.ZPopupQueue;
import com.evvetor.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(GameHostRunner.class)
public class TrainerFightDialogTest {
	@Before
	public void setUp() {
		GameHost.setUp();
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		GameHost.pastTutorial();
	}

	/** Rowan's profile, its fight button, then the fight button of the TrainerFightDialog showing the player's team. */
	static Activity sparWithRowan() {
		Activity profile = ProfileActivityTest.rowan();
		profile.findViewById(R.id.fightButton).performClick();
		// Waits for the team dialog before taking its view from the shared popup queue.
		shows(profile, "[dialog] 1 |");
		View dialog = ZPopupQueue.getSharedQueue().getCurrentPopup().getView();
		// The first pet row in the dialog must be the player's starting monster.
		assertEquals("Emberpup", ((PracticePetView) ((ViewGroup) dialog.findViewById(R.id.petsLayout)).getChildAt(0)).petView.pet.name);
		dialog.findViewById(R.id.fightButton).performClick();
		return profile;
	}

	@Test
	public void sparWithATrainerAndFleeWithTheBackKey() {
		Activity profile = sparWithRowan();
		BattleActivity battle = GameHost.follow(profile);
		GameHost.waitFor(() -> BattleActivityTest.ready(battle));
		// Both fighters start at full life and mana.
		shows(battle, "75 / 75 life | 35 / 35 mana | 150 / 150 life | 60 / 60 mana |");
		// Pressing back flees: the battle finishes, and its PUT reports a single lost result.
		battle.onBackPressed();
		GameHost.waitFor(battle::isFinishing);
		assertTrue(BattleActivityTest.lastRequest().matches("PUT battles/\\d+ .*\"results\":\\[false\\].*"));
		GameHost.back(battle, profile);
		// Fleeing earns no dollars and costs 4.00 rating points.
		shows(profile, "[dialog] +0 | dollars | -4.00 | rating points |");
	}

	@Test
	public void tooLittleEnergyOffersARecharge() {
		GameServer.trainer(GameHost.loginId()).put("current_energy", 1);
		GameServer.trainer(GameHost.loginId()).put("recharge_redeemed", true); // past the one free recharge
		Activity profile = sparWithRowan();
		shows(profile, "[dialog] You don't have enough energy to fight this trainer! Recharge your energy for 10 mushrooms?");
		// The refusal starts no battle screen and sends no POST battles request.
		assertEquals(null, shadowOf(profile).getNextStartedActivity());
		assertFalse(GameServer.requests.stream().anyMatch(r -> r.startsWith("POST battles")));
	}

	@Test
	public void sparringYourselfOffersTheBattleArena() {
		Activity profile = WallActivityTest.menu(GameHost.start(), R.id.menuButtons, "Profile");
		shows(profile, "Ash | 1000 |");
		profile.findViewById(R.id.fightButton).performClick();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("You can't fight yourself. Want to head to the battle arena to try your luck against other trainers?", shadowOf(alert).getMessage());
		assertEquals("Stay here", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// The negative button, not the positive "Stay here", leads on to the battle select screen.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(BattleSelectActivity.class, GameHost.follow(profile).getClass());
	}
}
