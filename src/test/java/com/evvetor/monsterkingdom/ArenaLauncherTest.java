/*
 * Drives the Live Arena launcher through its screens against GameServer and ArenaServer. Each test
 * starts from player(), a signed-in trainer past the tutorial, opens the launcher with launcher()
 * and fills team cards with addPet. The tests check the card texts, the team saved in the
 * "LiveArenaTeam" preferences and whether the ready button can be pressed. They also check the
 * request sent to the arena, the vibration on a match, the energy recharge and cancel paths, and
 * the error shown when the arena server is down.
 */
package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.evvetor.monsterkingdom.view.ActivePetPickerCard;
import com.evvetor.monsterkingdom.view.ZPopupQueue;
import com.evvetor.standin.ArenaServer;
import com.evvetor.standin.GameServer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GameHostRunner.class)
public class ArenaLauncherTest {
	/**
	 * Id of the trainer's first active-team monster; addPet puts it on the team, and the arena
	 * request must name it.
	 */
	int petId;

	@Before
	public void setUp() {
		petId = player();
	}

	/** A player past the tutorial: the id of the first monster of its team. */
	static int player() {
		GameHost.setUp();
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		GameHost.pastTutorial();
		// active_team_ids is a list, and its first element is unboxed to an int.
		return (Integer) ((List) GameServer.trainer(GameHost.loginId()).get("active_team_ids")).get(0);
	}

	/** Home, Battle, then Live Arena: the launcher once it shows its cards. */
	static ArenaLauncherActivity launcher() {
		Activity select = GameHost.battles();
		select.findViewById(R.id.arenaButton).performClick();
		ArenaLauncherActivity arena = GameHost.follow(select);
		// Cards appear asynchronously, so the launcher is returned only once the first card
		// exists.
		GameHost.waitFor(() -> card(arena, 0) != null);
		return arena;
	}

	static ActivePetPickerCard card(ArenaLauncherActivity arena, int position) {
		return (ActivePetPickerCard) ((ViewGroup) arena.findViewById(R.id.petsLayout)).getChildAt(position);
	}

	/** The add card, then the first monster of the PetGridView it opens. */
	static void addPet(ArenaLauncherActivity arena, int card) {
		card(arena, card).performClick();
		// Waits until the picker popup is up and its grid holds at least one monster, and only
		// then taps the first.
		GameHost.waitFor(() -> ZPopupQueue.getSharedQueue().getCurrentPopup() != null
				&& ((GridView) ZPopupQueue.getSharedQueue().getCurrentPopup().getView().findViewById(R.id.petsLayout)).getChildCount() > 0);
		((GridView) ZPopupQueue.getSharedQueue().getCurrentPopup().getView().findViewById(R.id.petsLayout)).getChildAt(0).performClick();
		GameHost.idle();
	}

	@Test
	public void setUpATeamAndFindAMatch() {
		ArenaLauncherActivity arena = launcher();
		View ready = arena.findViewById(R.id.readyButton);
		ZoneLauncherTest.shows(arena, "Choose your Live Arena team | Add a monster | Rank | 1000 | 5 |");
		// With no monster on the team, Ready can't be pressed.
		assertFalse(ready.isClickable());
		arena.findViewById(R.id.rankLayout).performClick();
		ZoneLauncherTest.shows(arena, "[dialog] 0+ rating | Bronze | Every trainer starts here. |");
		ZoneLauncherTest.closePopup();

		addPet(arena, 0);
		ZoneLauncherTest.shows(arena, "Choose your Live Arena team | 1 | Emberpup | 75 | 35 | 10 | Add a monster | Rank |");
		// The chosen monster is saved under the key petId1 for slot one.
		assertEquals(petId, arena.getSharedPreferences("LiveArenaTeam", 0).getInt("petId1", 0));
		assertTrue(ready.isClickable());
		ready.performClick();
		ZoneLauncherTest.shows(arena, "[dialog] Live Arena | Searching for an opponent... | Estimated wait: less than a minute |");
		MultiplayerBattleActivity battle = GameHost.follow(arena);
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// Finding a match vibrates the device for 300 ms.
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		ZoneLauncherTest.shows(battle, "Ash | 1000 | Mira | 1040 |"); // the versus screen
		int tid = (Integer) GameServer.trainer(GameHost.loginId()).get("id");
		assertTrue(GameServer.requests.contains("ARENA {\"pets\":[" + petId + "],\"version\":\"1.9.9.1\",\"trainerId\":" + tid + "}"));
	}

	@Test
	public void teamChecksEnergyCancelAndRefusedConnection() throws Exception {
		GameServer.trainer(GameHost.loginId()).putAll(Map.of("current_energy", 4, "recharge_redeemed", true)); // arena_cost is 5
		ArenaLauncherActivity arena = launcher();
		View ready = arena.findViewById(R.id.readyButton);
		addPet(arena, 0);
		// Card 1 is the next add card. With the only monster already used, it shows the
		// no-monsters message instead of the picker.
		card(arena, 1).performClick();
		ZoneLauncherTest.shows(arena, "[dialog] Looks like you don't have any more monsters. You can get new monsters at the store or by completing zones!");
		ZoneLauncherTest.closePopup();
		card(arena, 0).findViewById(R.id.closeButton).performClick();
		assertFalse(ready.isClickable());
		// Removing the last monster clears every key of the saved team.
		assertEquals(0, arena.getSharedPreferences("LiveArenaTeam", 0).getAll().size());
		addPet(arena, 0);

		ready.performClick();
		ZoneLauncherTest.shows(arena, "[dialog] You don't have enough energy to fight this trainer! Recharge your energy for 10 mushrooms?");
		ShopActivityTest.tapPopup(arena, R.id.buttonWithAutohighlight1);
		ZoneLauncherTest.shows(arena, "[dialog] Your energy is full again!");
		ZoneLauncherTest.closePopup();
		ready.performClick();
		// After the recharge, Ready gets past the energy check and starts searching.
		ZoneLauncherTest.shows(arena, "Searching for an opponent... | Checking abilities...");
		ZPopupQueue.getSharedQueue().getCurrentPopup().getView().findViewById(R.id.cancelButton).performClick();
		GameHost.idle();
		// After cancel, no dialog remains on screen.
		assertFalse(GameHost.texts(arena).contains("[dialog]"));

		// With the arena server stopped, Ready shows the connection error.
		ArenaServer.stop();
		ready.performClick();
		ZoneLauncherTest.shows(arena, "[dialog] Sorry, there was an error connecting to the arena server.");
	}
}
