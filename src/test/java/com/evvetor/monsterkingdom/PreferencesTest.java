/*
 * Robolectric tests of the preferences screen opened from Home's menu. Each test opens it with
 * Home paused and stopped behind it, then presses Done and checks two things: what reached
 * GameServer, and what Home does once it restarts and resumes. setUp makes the shared media player
 * fail on any call made in a wrong state, so a test also breaks if music is started or stopped out
 * of order.
 */
package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;

import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.view.PreferenceView;
import com.evvetor.standin.GameServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(GameHostRunner.class)
public class PreferencesTest {
	ActivityController<HomeScreenActivity> home;
	PreferencesActivity preferences;
	ViewGroup toggles;

	@Before
	public void setUp() {
		GameHost.setUp();
		MediaPlayer player = ReflectionHelpers.getField(MKMediaPlayer.getInstance(), "player");
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // a call outside the player's states fails
		home = ForumTest.home();
		preferences = ForumTest.open(home.get(), R.id.menuButtons, 3);
		// Home is stopped only after the preferences screen has opened, so the later
		// restart().resume() calls take Home through the same lifecycle a device would when the
		// screen closes.
		home.pause().stop();
		toggles = preferences.findViewById(R.id.preferenceLayout);
		// The three toggles are added after the screen starts, so the test polls for them instead
		// of reading the layout at once.
		GameHost.waitFor(() -> toggles.getChildCount() == 3);
	}

	boolean musicPlays() {
		return ((MediaPlayer) ReflectionHelpers.getField(MKMediaPlayer.getInstance(), "player")).isPlaying();
	}

	@Test
	public void turningMusicAndNotificationsOffSendsOnlyThoseAndTakesEffect() throws Exception {
		assertTrue(GameHost.texts(preferences).contains("Music | ON | Sound Effects | ON | Energy Recharge Notifications | ON |"));
		((PreferenceView) toggles.getChildAt(0)).toggle.performClick();
		((PreferenceView) toggles.getChildAt(2)).toggle.performClick();
		preferences.findViewById(R.id.doneButton).performClick();
		SignupTest.waitForText(preferences, "[dialog] Your preferences have been saved.");
		// findFirst().get() throws when no such request was sent, which fails the test before the
		// body is checked.
		String sent = GameServer.requests.stream().filter(r -> r.startsWith("POST trainer_preferences")).findFirst().get();
		// The body must carry setting false for the ids of the two toggled entries and must not
		// mention the untouched entry's id, so only changed preferences are sent.
		assertTrue(sent, sent.contains("\"preference_id\":1000,\"setting\":false") && sent.contains("\"preference_id\":3000,\"setting\":false") && !sent.contains("2000"));
		SignupTest.popup().findViewById(R.id.doneButton).performClick();
		GameHost.idle();
		assertTrue(preferences.isFinishing());

		home.restart().resume();
		GameHost.idle();
		assertFalse(musicPlays());
		// Only music was switched off, so the sound-effects flag must still read unmuted.
		assertFalse(MKMediaPlayer.getInstance().getMuteSound(home.get()));
		home.pause(); // leaving the game: the reminder alarm is set, but no notice gets posted
		// An hour of main-looper time passes, then the next scheduled alarm's PendingIntent is
		// fired by hand, because Robolectric never fires alarms by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		shadowOf((AlarmManager) home.get().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		GameHost.idle();
		// No posted notification shows that the switched-off setting held when the alarm ran.
		assertEquals(0, shadowOf((NotificationManager) home.get().getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void doneWithoutChangesJustCloses() {
		preferences.findViewById(R.id.doneButton).performClick();
		assertTrue(preferences.isFinishing());
		// With nothing changed, Done sends no preferences request at all.
		assertTrue(GameServer.requests.stream().noneMatch(r -> r.startsWith("POST trainer_preferences")));
		home.restart().resume(); // back on Home, its music plays again
		GameHost.idle();
		assertTrue(musicPlays());
	}
}
