package com.evvetor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.GameHost;
import com.evvetor.monsterkingdom.GameHostRunner;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Item;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.IGameInterfaceResult;
import com.evvetor.monsterkingdom.view.ZPopupQueue;
import com.evvetor.network.session.SessionToken;
import com.evvetor.standin.GameServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The request rules every job rests on, through the real GameService and GameRequest on the Home screen. */
@RunWith(GameHostRunner.class)
public class GameRequestTest {
	BaseActivity home;
	/**
	 * Set only by success callbacks. A request that fails or is taken over by a popup leaves it
	 * false.
	 */
	boolean called;

	@Before
	public void setUp() {
		GameHost.setUp();
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		GameHost.pastTutorial();
		home = (BaseActivity) GameHost.start();
		GameHost.waitFor(() -> GameHost.texts(home).contains("Battle"));
		// Startup requests are cleared, so counts and indices start from this test's requests.
		GameServer.requests.clear();
	}

	void loadPreferences() throws RemoteException {
		home.gameInterface.loadTrainerPreferences(new IGameInterfaceResult.Stub() {
			public void success(Bundle data) {
				called = true;
			}
		});
	}

	/**
	 * Requests whose text starts with start, in the order they were sent.
	 */
	List<String> requests(String start) {
		List<String> out = new ArrayList<String>();
		for (String r : GameServer.requests) if (r.startsWith(start)) out.add(r);
		return out;
	}

	@Test
	public void showstoppersReachThePlayerAsAnAlertAndNotTheCaller() throws Exception {
		// A showstoppers key turns the answer into an alert, and success is never called.
		GameServer.answerNext("GET trainer_preferences", 200, "{\"showstoppers\":\"The shop is closed today.\"}");
		loadPreferences();
		GameHost.waitFor(() -> GameHost.texts(home).contains("The shop is closed today."));
		assertFalse(called);
	}

	@Test
	public void aFailedAnswerIsRetriedOnceThenReported() throws Exception {
		// Only the first answer fails, so the retry succeeds: 2 requests and success.
		GameServer.answerNext("GET trainer_preferences", 500, "{}");
		loadPreferences();
		GameHost.waitFor(() -> called);
		assertEquals(2, requests("GET trainer_preferences").size());

		called = false;
		// Both tries fail, so there are 2 more requests (4 in all), and the second status, 503, is
		// reported instead of success.
		GameServer.answerNext("GET trainer_preferences", 500, "{}");
		GameServer.answerNext("GET trainer_preferences", 503, "{}");
		loadPreferences();
		GameHost.waitFor(() -> GameHost.texts(home).contains("Server returned status code 503"));
		assertEquals(4, requests("GET trainer_preferences").size());
		assertFalse(called);

		// A 200 with an empty body counts as a failure too. Only the retry's default answer
		// succeeds, giving 6 requests.
		GameServer.answerNext("GET trainer_preferences", 200, ""); // an empty answer fails as well
		loadPreferences();
		GameHost.waitFor(() -> called);
		assertEquals(6, requests("GET trainer_preferences").size());
	}

	@Test
	public void aRequestThatCannotReachTheServerIsReported() throws Exception {
		// Every request now fails before it is sent. This covers both a GET and a DELETE.
		HTTPRequest.client.addRequestInterceptor((request, context) -> {
			throw new IOException("Network is unreachable");
		});
		loadPreferences(); // a GET
		GameHost.waitFor(() -> GameHost.texts(home).contains("There was a problem connecting to the server."));
		// The first error popup is closed, so the second report can only come from the DELETE.
		ZPopupQueue.getSharedQueue().getCurrentPopup().getView().findViewById(R.id.doneButton).performClick();
		GameHost.idle();
		assertFalse(GameHost.texts(home).contains("[dialog]"));
		home.gameInterface.unblockUser(5, new IGameInterfaceResult.Stub() { // a DELETE
			public void success(Bundle data) {
				called = true;
			}
		});
		GameHost.waitFor(() -> GameHost.texts(home).contains("There was a problem connecting to the server."));
		assertFalse(called);
	}

	@Test
	public void rewardsReachTheCaller() throws Exception {
		List<String> names = new ArrayList<String>();
		home.gameInterface.getRewards(new IGameInterfaceResult.Stub() {
			public void success(Bundle data) {
				for (Object reward : (List<?>) data.getSerializable("rewards")) names.add(((Item) reward).name);
				called = true;
			}
		});
		GameHost.waitFor(() -> called);
		assertEquals(List.of("Energy Recharge", "Change Username", "Reset Account"), names);
	}

	/**
	 * this$0 is the GameService enclosing the interface's binder. Destroying it and building a new
	 * service stands for the system making the service again.
	 */
	@Test
	public void heartbeatsGoOnFromTheServiceTheSystemMakesAgain() {
		((GameService) ReflectionHelpers.getField(home.gameInterface, "this$0")).onDestroy();
		Robolectric.buildService(GameService.class).create();
		GameService.setUserTrainer(GameService.getUserTrainer()); // the next answer with the trainer
		// A minute of main-looper time lets the new service's heartbeat come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		GameHost.waitFor(() -> GameServer.requests.contains("GET trainers/heartbeat"));
	}

	@Test
	public void anExpiredSessionSignsInAgainFirst() throws Exception {
		// The token expires now, so the next request signs in first. With requests cleared in
		// setUp, the sign-in must be request 0.
		SessionToken.token().expirationTime = new Date();
		loadPreferences();
		GameHost.waitFor(() -> called);
		assertTrue(GameServer.requests.get(0).startsWith("POST signins"));
		assertTrue(GameServer.requests.get(1).startsWith("GET trainer_preferences"));
	}

	@Test
	public void noEnergyAndNoMushroomsOpenTheirUpsells() throws Exception {
		// The no_energy and no_mushrooms keys open their upsells instead of reaching the caller.
		GameServer.answerNext("GET trainer_preferences", 200, "{\"no_energy\":\"\",\"no_energy_video\":\"\"}");
		loadPreferences();
		GameHost.waitFor(() -> GameHost.texts(home).contains("out of energy"));
		GameServer.answerNext("GET trainer_preferences", 200, "{\"no_mushrooms\":\"\"}");
		loadPreferences();
		GameHost.waitFor(() -> GameHost.texts(home).contains("mushroom"));
		assertFalse(called);
	}
}
