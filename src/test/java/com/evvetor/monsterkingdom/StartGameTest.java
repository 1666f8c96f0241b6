/*
 * Robolectric tests of starting the game. A new install goes to signup and a registered player
 * goes to Home. A broken image download does not stop the start, and with no network the start
 * ends at an alert whose OK quits. Image failures are injected through a response interceptor on
 * HTTPRequest's shared client.
 */
package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evvetor.network.HTTPRequest;
import com.evvetor.standin.GameServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpCoreContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(GameHostRunner.class)
public class StartGameTest {
	@Before
	public void setUp() {
		GameHost.setUp();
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
		// texts is the failure message, so a failed check shows the screen.
		assertTrue(texts, texts.contains("Ash | 1000 | 20 / 20  energy | 100 |"));
	}

	@Test
	public void imagesThatFailToLoadAreSkippedAndTheStartGoesOn() {
		// images counts responses for /images/ URLs, and it is an array so the lambda can change
		// it.
		int[] images = {0};
		HTTPRequest.client.addResponseInterceptor((response, context) -> {
			if (!HttpCoreContext.adapt(context).getRequest().getRequestLine().getUri().contains("/images/")) return;
			if (++images[0] == 1) throw new IOException("Connection reset"); // the first image: the connection drops
			// Only the first two images fail, and later ones pass through unchanged.
			if (images[0] == 2) response.setEntity(new InputStreamEntity(new SequenceInputStream(response.getEntity().getContent(), new InputStream() {
				public int read() throws IOException {
					throw new IOException("Connection reset"); // the second: its body breaks off at the end
				}
			}), -1));
		});
		assertEquals(SignupActivity.class, GameHost.start().getClass());
		// No file in the app's files folder may be empty, so a failed download leaves no blank
		// file behind.
		for (File file : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) assertTrue(file.getName(), file.length() > 0);
	}

	@Test
	public void noNetworkAsksToConnectAndOkQuits() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Activity launcher = GameHost.launch(new Intent(RuntimeEnvironment.getApplication(), MonsterKingdomActivity.class));
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("No internet connection found!", shadowOf(alert).getTitle());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHost.idle();
		assertTrue(launcher.isFinishing());
		// Nothing reached GameServer before the launcher quit.
		assertTrue(GameServer.requests.isEmpty());
	}
}
