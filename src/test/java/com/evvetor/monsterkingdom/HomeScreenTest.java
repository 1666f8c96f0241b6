/*
 * Tests Home for a new player: the monster wandering in the play pen, the two springboard menus,
 * the screen each button starts, and the first tutorial steps. setUp starts the game and waits
 * until both springboards have at least five children. menu(id, item) can then read child item of
 * either RelativeLayout, where child 0 is the toggle.
 */
package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.view.PlayPen;
import com.evvetor.monsterkingdom.view.PlayPenPetView;
import com.evvetor.monsterkingdom.view.ZPopupQueue;
import com.evvetor.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class HomeScreenTest {
	HomeScreenActivity home;

	@Before
	public void setUp() {
		GameHost.setUp();
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		home = (HomeScreenActivity) GameHost.start();
		GameHost.waitFor(() -> menu(R.id.socialButtons, 4) != null && menu(R.id.menuButtons, 4) != null);
	}

	/**
	 * Returns null while the springboard has no child at that index; setUp's wait relies on that.
	 */
	View menu(int id, int item) {
		return ((RelativeLayout) home.findViewById(id)).getChildAt(item);
	}

	@Test
	public void monsterWandersAndMenusOpenAndClose() {
		PlayPen pen = home.findViewById(R.id.playPen);
		// Waits for exactly one pet view whose wander animation has begun.
		GameHost.waitFor(() -> pen.petViews.size() == 1 && pen.petViews.get(0).getAnimation() != null);
		PlayPenPetView pet = pen.petViews.get(0);
		assertEquals("Emberpup", pet.petView.pet.name);
		RelativeLayout.LayoutParams start = (RelativeLayout.LayoutParams) pet.getLayoutParams();
		// Compares references, so this waits for the layout params object to be replaced; the
		// margin check then confirms it moved.
		GameHost.waitFor(() -> pet.getLayoutParams() != start);
		RelativeLayout.LayoutParams end = (RelativeLayout.LayoutParams) pet.getLayoutParams();
		assertTrue(end.leftMargin != start.leftMargin || end.topMargin != start.topMargin);
		// The pen must be at least as tall as the pet.
		assertTrue(pen.getHeight() >= pet.getHeight()); // between the status bar and the buttons

		menu(R.id.menuButtons, 0).performClick();
		assertTrue(GameHost.texts(home).contains("| Help | Feedback | Preferences | Profile |"));
		// Opening the social springboard closes the main menu, so Help disappears from the texts.
		menu(R.id.socialButtons, 0).performClick();
		String texts = GameHost.texts(home);
		assertTrue(texts, texts.contains("| Top Trainers | Friends | Forums | My Wall |") && !texts.contains("Help"));
		// A second tap on the toggle closes the social menu again.
		menu(R.id.socialButtons, 0).performClick();
		assertFalse(GameHost.texts(home).contains("Top Trainers"));
	}

	@Test
	public void eachHomeButtonOpensItsScreen() {
		// Opens the main menu so its items can be tapped in the loop.
		menu(R.id.menuButtons, 0).performClick();
		// Each pair is either a view id or a view already looked up, paired with the activity
		// class its tap must start.
		Object[][] taps = {{R.id.buttonbackleft, ZoneLauncherActivity.class}, {R.id.shoptext, ShopActivity.class},
				{R.id.buttonbackright, BattleSelectActivity.class}, {R.id.trainerIcon, IconPickerActivity.class},
				{R.id.buttonWithAutohighlight1, NewsActivity.class}, {R.id.trainerMoney, ShopActivity.class},
				{R.id.trainerMushrooms, MushroomshopActivity.class}, {R.id.trainerName, ProfileActivity.class},
				{menu(R.id.menuButtons, 1), HelpActivity.class}, {menu(R.id.menuButtons, 2), FeedbackActivity.class},
				{menu(R.id.menuButtons, 3), PreferencesActivity.class}, {menu(R.id.menuButtons, 4), ProfileActivity.class},
				{menu(R.id.socialButtons, 1), TopTrainersActivity.class}, {menu(R.id.socialButtons, 2), FriendsActivity.class},
				{menu(R.id.socialButtons, 3), ForumActivity.class}, {menu(R.id.socialButtons, 4), WallActivity.class}};
		for (Object[] tap : taps) {
			(tap[0] instanceof View ? (View) tap[0] : home.findViewById((Integer) tap[0])).performClick();
			// Popping each started intent keeps the next tap from reading an earlier one.
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(((Class<?>) tap[1]).getName(), started.getComponent().getClassName());
			// Where a screen is told a trainer_id, it must be the player's own trainer.
			if (started.hasExtra("trainer_id")) assertEquals(((Trainer) GameService.getUserTrainer()).id, started.getIntExtra("trainer_id", 0));
		}
	}

	@Test
	public void lilaStartsTheTutorialAndPointsAtZones() {
		// The main tutorial's progress is kept under step in the tutorial_main preferences, and
		// each done tap below advances it by one.
		SharedPreferences tutorial = home.getSharedPreferences("tutorial_main", 0);
		assertTrue(GameHost.texts(home).contains("[dialog] Hi there! I'm Lila. Let me show you around to get you started."));
		ZPopupQueue.getSharedQueue().getCurrentPopup().getView().findViewById(R.id.doneButton).performClick();
		GameHost.idle();
		assertEquals(1, tutorial.getInt("step", 0));
		assertTrue(GameHost.texts(home).contains("[dialog] I see you've got your first monster! Let's start by going to the Zones"));
		ZPopupQueue.getSharedQueue().getCurrentPopup().getView().findViewById(R.id.doneButton).performClick();
		// After the second done tap the tutorial shows an arrow rather than a popup, so no dialog
		// text remains.
		GameHost.waitFor(() -> home.arrow != null && home.arrow.getVisibility() == View.VISIBLE);
		assertEquals(2, tutorial.getInt("step", 0));
		assertFalse(GameHost.texts(home).contains("[dialog]"));
		// The arrow marks the Zones button and is added to the root layout.
		assertSame(home.findViewById(R.id.buttonbackleft), home.arrowed);
		assertSame(home.findViewById(R.id.layout), home.arrow.getParent());
	}
}
