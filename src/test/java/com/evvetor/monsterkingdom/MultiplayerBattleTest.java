package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evvetor.monsterkingdom.view.BattlePetPicker;
import com.evvetor.pokebattleengine.MultiPetBattle.MultiPetBattleStage;
import com.evvetor.standin.ArenaServer;
import com.evvetor.standin.GameServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GameHostRunner.class)
public class MultiplayerBattleTest {
	/**
	 * Id of the player's own pet, filled by setUp before each test and used to build the expected
	 * arena messages.
	 */
	int petId;

	@Before
	public void setUp() {
		petId = ArenaLauncherTest.player();
		// Stores the pet as the first slot of the LiveArenaTeam preferences; commit writes it
		// synchronously, so it is in place before any screen opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("LiveArenaTeam", 0).edit().putInt("petId1", petId).commit();
	}

	/** The arena launcher's Ready: the match once the versus screen has had its time. */
	static MultiplayerBattleActivity match() {
		ArenaLauncherActivity arena = ArenaLauncherTest.launcher();
		arena.findViewById(R.id.readyButton).performClick();
		MultiplayerBattleActivity battle = GameHost.follow(arena);
		// A non-null enemies field marks that the match data has arrived; only then is the versus
		// screen running.
		GameHost.waitFor(() -> battle.enemies != null);
		// Advances the main looper clock by five seconds, so the versus screen's time passes
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return battle;
	}

	/** Waits until the player is to act at this stage (or the match is over). */
	static void await(MultiplayerBattleActivity battle, MultiPetBattleStage stage) {
		// Also returns once the activity is finishing, so a test whose match ends early does not
		// hang; otherwise a battle must exist, the player must be awaited with no events playing,
		// and the stage must match.
		GameHost.waitFor(() -> battle.isFinishing() || battle.battle != null && battle._waitingForPlayerAction && !battle.eventsPlaying
				&& battle.battle.currentStage == stage);
	}

	/** Taps the monster at this position of the pet picker showing. */
	static void pick(MultiplayerBattleActivity battle, int position) {
		((ViewGroup) battle.petPicker.findViewById(R.id.petLayout)).getChildAt(position).performClick();
		// The picker field is cleared when the picker closes, which is how the test knows the tap
		// took effect.
		GameHost.waitFor(() -> battle.petPicker == null);
	}

	static List<String> arenaRequests() {
		// Keeps only arena socket messages (the ARENA prefix) and arena HTTP reads (the GET arena
		// prefix), and drops every other request.
		return GameServer.requests.stream().filter(r -> r.startsWith("ARENA ") || r.startsWith("GET arena")).collect(Collectors.toList());
	}

	@Test
	public void playAMatchAndSeeTheResults() {
		int tidefin = GameServer.addPet(GameHost.loginId(), 2, 1);
		// Puts the second pet into the second team slot, next to the one setUp stored.
		RuntimeEnvironment.getApplication().getSharedPreferences("LiveArenaTeam", 0).edit().putInt("petId2", tidefin).commit();
		// Every pet row of trainer 6 is changed, not only one.
		GameServer.rows("pets", "trainer_id", 6).forEach(p -> p.put("total_life", 5)); // Mira's Sproutling: one Attack knocks it out
		MultiplayerBattleActivity battle = match();
		await(battle, MultiPetBattleStage.MultiPetBattleStagePlayerPetPick);
		ZoneLauncherTest.shows(battle, "Pick Your Monster!");
		BattlePetPicker picker = battle.petPicker;
		pick(battle, 0);
		// Reads the picker's elapsed time right after it is dismissed, for comparison once the
		// clock has moved.
		int passed = picker.passedTime;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		assertEquals(passed, picker.passedTime); // its clock stops once it is gone
		await(battle, MultiPetBattleStage.MultiPetBattleStagePlayerTurn);
		ZoneLauncherTest.shows(battle, "75 / 75 life | 35 / 35 mana | 5 / 5 life | 50 / 50 mana | Attack | 10 | Fireball |");
		battle.findViewById(R.id.myTeamButton).performClick();
		// The team button opens the picker again; position 1 is the second team pet, the one
		// stored as petId2 above.
		pick(battle, 1);
		await(battle, MultiPetBattleStage.MultiPetBattleStagePlayerTurn);
		ZoneLauncherTest.shows(battle, "Attack | 10 | Water Jet |");
		View attack = ((ViewGroup) battle.findViewById(R.id.linearAbilities)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Both events carry the same timestamp; y goes from 500 down to -5000, an upward drag.
		attack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 500, 0));
		attack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, -5000, 0)); // dragged up past the threshold
		ArenaResultsActivity results = GameHost.follow(battle);
		ZoneLauncherTest.shows(results, "1000 | +8.00 | 25 won | Mira | 1036 | 4 |");
		ZoneLauncherTest.shows(results, "1008 | 25 won | Mira | 1036 |");
		assertEquals(R.drawable.battleresults_victorytext, shadowOf(results.resultImage.getDrawable()).getCreatedFromResId());
		List<String> arena = arenaRequests(); // after the signature and the team: the pick, swap and move with the turn count they follow
		// Equality on the list also checks send order: ready, pick at turn count 0, then swap and
		// attack both at turn count 2, then the result.
		assertEquals(List.of("GET arena_matches/1", "ARENA {\"ready\":true}", "ARENA {\"petId\":" + petId + ",\"tc\":0}",
				"ARENA {\"petId\":" + tidefin + ",\"swap\":true,\"tc\":2}", "ARENA {\"abilityId\":1,\"tc\":2}", "ARENA {\"result\":true}"),
				arena.subList(2, arena.size()));

		// Posting from the results screen lands on the opponent's wall; the row count checks that
		// exactly one entry was stored for recipient 6.
		results.findViewById(R.id.wallPostButton).performClick();
		WallActivityTest.post("Good game!");
		ZoneLauncherTest.shows(results, "[dialog] Message posted on Mira's wall!");
		assertEquals(1, GameServer.rows("wall_entries", "recipient_id", 6, "body", "Good game!").size());
	}

	@Test
	public void theClockPlaysForAPlayerOutOfTime() {
		// Setting the arena server's client timeout to 1 lets the match run to its end with no
		// input from the test.
		ArenaServer.clientTimeout = 1;
		GameServer.rows("pets", "id", petId).forEach(p -> p.put("total_life", 5)); // the Emberpup falls to Mira's first Attack
		MultiplayerBattleActivity battle = match();
		ArenaResultsActivity results = GameHost.follow(battle);
		ZoneLauncherTest.shows(results, "1000 | -4.00 | Mira | 1048 |");
		assertEquals(R.drawable.battleresults_defeattext, shadowOf(results.resultImage.getDrawable()).getCreatedFromResId());
		// The turn the clock played for the player appears as an Attack at turn count 2; the
		// request list doubles as the failure message.
		assertTrue(arenaRequests().toString(), arenaRequests().contains("ARENA {\"abilityId\":1,\"tc\":2}"));
	}

	@Test
	public void aConnectionTheServerClosesIsFoundAtOnceButALeftMatchStaysClosed() throws Exception {
		MultiplayerBattleActivity battle = match();
		await(battle, MultiPetBattleStage.MultiPetBattleStagePlayerTurn);
		GameServer.reset(); // the server closes the connection
		// A request that names this match's id shows the client rejoined the same match rather
		// than starting a new one.
		GameHost.waitFor(() -> arenaRequests().stream().anyMatch(r -> r.contains("\"matchId\":" + battle.match.matchId))); // reconnected
		GameServer.reset();
		// The second reset leaves the match disconnected while another reconnect is pending.
		GameHost.waitFor(() -> !battle.match.connected());
		battle.match.disconnect(); // left while the next reconnect waits
		// Sleeps in real time, so any reconnect still scheduled has time to run.
		Thread.sleep(6000);
		// Requires an empty list, which relies on GameServer.reset having cleared the earlier
		// requests.
		assertEquals(List.of(), arenaRequests());
	}

	@Test
	public void opponentDisconnectAndAnInvalidTurnCount() {
		MultiplayerBattleActivity battle = match();
		await(battle, MultiPetBattleStage.MultiPetBattleStagePlayerTurn);
		// Pushes an opponent-disconnect message from the arena server into the running battle.
		ArenaServer.send(Map.of("oppDisc", "Mira has left the arena."));
		ZoneLauncherTest.shows(battle, "[dialog] Mira has left the arena.");
		assertEquals(MultiPetBattleStage.MultiPetBattleStageDisconnected, battle.battle.currentStage);
		ZoneLauncherTest.closePopup();
		// A move at turn count 9 does not fit the battle's current count, so the client shows an
		// error and closes the battle.
		ArenaServer.send(Map.of("tc", 9, "trainerId", 6, "abilityId", 1));
		ZoneLauncherTest.shows(battle, "[dialog] Invalid turn count.");
		assertTrue(battle.isFinishing());
	}

	@Test
	public void opponentDisconnectOnTheVersusScreen() {
		// Repeats the first steps of match() without waiting for the match data, so the battle is
		// still on the versus screen.
		ArenaLauncherActivity arena = ArenaLauncherTest.launcher();
		arena.findViewById(R.id.readyButton).performClick();
		MultiplayerBattleActivity battle = GameHost.follow(arena);
		ArenaServer.send(Map.of("oppDisc", "Mira has left the arena.")); // before the battle is made
		ZoneLauncherTest.shows(battle, "[dialog] Mira has left the arena.");
	}
}
