package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evvetor.standin.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartGameTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	@After
	public void tearDown() {
		GameHost.tearDown();
	}

	@Test
	public void newInstallLandsOnSignup() {
		Activity screen = GameHost.start();
		assertEquals(SignupActivity.class, screen.getClass());
	}

	@Test
	public void existingPlayerLandsOnHome() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		Activity screen = GameHost.start();
		assertEquals(HomeScreenActivity.class, screen.getClass());
		String texts = GameHost.texts(screen);
		assertTrue(texts, texts.contains("Ash | 1000 | 20 / 20  energy | 100 |"));
	}

	@Test
	public void noNetworkAsksToConnectAndOkQuits() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Activity launcher = GameHost.launch(new Intent(RuntimeEnvironment.getApplication(), MonsterKingdomActivity.class));
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("No internet connection found!", shadowOf(alert).getTitle());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHost.idle();
		assertTrue(launcher.isFinishing());
		assertTrue(GameServer.requests.isEmpty());
	}
}
