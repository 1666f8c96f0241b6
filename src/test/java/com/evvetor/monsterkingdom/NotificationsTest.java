/*
 * Checks what happens when the player leaves the Home screen. A 48-hour reminder alarm is
 * scheduled for the game's receiver, and a notice appears once energy has recharged. The reminder
 * alarm posts its own notice when fired, and opening the game from a notice clears them all. Main
 * looper time is advanced in steps, so the energy notice's timing is pinned between two moments.
 */
package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomReceiver;
import com.evvetor.standin.GameServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(GameHostRunner.class)
public class NotificationsTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	@Test
	public void leavingSchedulesTheReminderAndEnergyNoticesWhichOpenHome() throws Exception {
		ActivityController<HomeScreenActivity> home = ForumTest.home();
		// Time of leaving, the base for the reminder's trigger time.
		long left = System.currentTimeMillis();
		home.pause().stop(); // the player leaves the game
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) home.get().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The alarm must fall within one minute of 48 hours after leaving.
		assertTrue(Math.abs(alarm.triggerAtTime - left - Duration.ofHours(48).toMillis()) < 60000);
		Intent reminder = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MonsterKingdomReceiver.class.getName() + " engagementNotification", reminder.getComponent().getClassName() + " " + reminder.getAction());

		NotificationManager notices = (NotificationManager) home.get().getSystemService(Context.NOTIFICATION_SERVICE);
		GameServer.trainer(GameHost.loginId()).put("current_energy", 20); // full before the notice is due: the next heartbeat brings the full trainer
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// Waits until the trainer held on the device shows the server's full energy.
		GameHost.waitFor(() -> GameService.getUserTrainer().current_energy == 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(23)); // 5 energy at 1 each 300 s
		// After 24 minutes in all, no notice has been posted yet.
		assertEquals(0, shadowOf(notices).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// One more minute brings the energy notice, posted with id 1.
		Notification energy = shadowOf(notices).getNotification(1);
		assertEquals("Your energy is recharged!", energy.extras.getString(Notification.EXTRA_TITLE));
		// Fires the reminder alarm by hand instead of waiting 48 hours.
		alarm.operation.send();
		GameHost.idle();
		Notification missed = shadowOf(notices).getNotification(2);
		assertEquals("Your monsters miss you! Come visit Monster Kingdom again!", missed.extras.getString(Notification.EXTRA_TEXT));

		Intent open = shadowOf(energy.contentIntent).getSavedIntent();
		assertEquals(HomeScreenActivity.class.getName(), shadowOf(missed.contentIntent).getSavedIntent().getComponent().getClassName());
		GameHost.launch(open);
		// Launching Home from the energy notice's intent leaves no notification showing.
		assertEquals(0, shadowOf(notices).size());
	}
}
