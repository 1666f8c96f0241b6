package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Zone;
import com.evvetor.monsterkingdom.view.ZDialog;
import com.evvetor.monsterkingdom.view.ZPopupQueue;
import com.evvetor.monsterkingdom.view.ZoneView;
import com.evvetor.standin.GameServer;
import com.evvetor.views.FixedHorizontalListView;
import com.evvetor.views.RoundedRelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GameHostRunner.class)
public class ZoneLauncherTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	/** Home, with the main tutorial at this step, then its Zones button: the zone launcher once it has loaded its zones. */
	static ZoneLauncherActivity launcher(int tutorialStep) {
		// The step is committed before Home starts, because Home reads the tutorial step when it
		// opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("tutorial_main", 0).edit().putInt("step", tutorialStep).commit();
		Activity home = GameHost.start();
		home.findViewById(R.id.buttonbackleft).performClick();
		ZoneLauncherActivity launcher = GameHost.follow(home);
		// The overlay is shown while the zones load and detached afterwards. A null overlay means
		// loading has not begun yet.
		GameHost.waitFor(() -> launcher.overlay != null && launcher.overlay.getParent() == null);
		return launcher;
	}

	/** Waits until the activity (or a dialog over it) shows this text. */
	static void shows(Activity activity, String text) {
		try {
			GameHost.waitFor(() -> GameHost.texts(activity).contains(text));
		} catch (AssertionError e) {
			// Reports the texts actually shown instead of a bare timeout.
			throw new AssertionError("no \"" + text + "\" in: " + GameHost.texts(activity));
		}
	}

	static int tutorialStep() {
		return TutorialTrack.getTrack(TutorialTrack.MAIN).getStep(RuntimeEnvironment.getApplication());
	}

	/** Closes the popup showing: its OK or close button, or the back key for one that has neither. */
	static void closePopup() {
		ZDialog popup = ZPopupQueue.getSharedQueue().getCurrentPopup();
		// Tries the OK button first, then the close button. A popup with neither is closed with
		// the back key.
		View button = popup.getView().findViewById(R.id.doneButton);
		if (button == null) button = popup.getCloseButton();
		if (button != null) button.performClick();
		else popup.getDialog().onBackPressed();
		GameHost.idle();
	}

	/** A finger's tap at (x, y) of the view, then a pause (so that two taps are no double tap). */
	static void touch(View view, float x, float y) {
		// Down and up share one timestamp, so the pair is a tap of no length. The idles after it
		// keep the next tap from pairing with this one into a double tap.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		for (int i = 0; i < 25; i++) GameHost.idle();
	}

	/** Taps the card at this position of the pet picker's gallery. */
	static void pick(PetPickerActivity picker, int position) {
		FixedHorizontalListView gallery = picker.findViewById(R.id.petsGallery);
		View card = gallery.getChildAt(position);
		// The tap goes to the gallery at the card's centre, not to the card, so the gallery's own
		// touch handling chooses the item.
		touch(gallery, card.getLeft() + card.getWidth() / 2f, card.getTop() + card.getHeight() / 2f);
	}

	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		GameHost.texts(view, out);
		return out.toString();
	}

	@Test
	public void pickAZone() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		// Zone 3 is current, so the launcher opens on Terajima Shrine with its bundled background.
		GameServer.trainer(GameHost.loginId()).put("current_zone_id", 3);
		ZoneLauncherActivity launcher = launcher(21);
		ZoneView shown = launcher.findViewById(R.id.zoneView);
		assertEquals("Terajima Shrine", shown.getZone().name);
		assertEquals(R.drawable.terajima_shrine, shadowOf(launcher.getBackground().getDrawable()).getCreatedFromResId());
		shown.performClick();
		ZoneSelectActivity select = GameHost.follow(launcher);
		Map<String, View> zones = new HashMap<>();
		// The map is refilled on every poll. A name seen again only overwrites its entry, so the
		// size settles at 4 once all zones are laid out.
		GameHost.waitFor(() -> zoneViews(select.findViewById(R.id.pagerContainer), zones).size() == 4);
		shows(select, "Luna Woods | 4 | Complete Training Camp to unlock! |");
		shows(select, "Terajima Shrine | 8 | Complete Luna Woods and have 2 arena points or more to unlock! |");
		// A locked zone keeps the select screen open. An open one closes it with that zone.
		zones.get("Luna Woods").performClick();
		assertFalse(select.isFinishing());
		zones.get("Training Camp").performClick();
		assertTrue(select.isFinishing());
		GameHost.back(select, launcher);
		Zone camp = (Zone) Model.find(launcher, Zone.class, 1);
		assertEquals(camp.name, ((ZoneView) launcher.findViewById(R.id.zoneView)).getZone().name);
		assertEquals(camp.getBackgroundColor(), ((RoundedRelativeLayout) launcher.findViewById(R.id.teamBackground)).getFillColor());
		// -1 means the drawable was not made from a resource.
		assertEquals(-1, shadowOf(launcher.getBackground().getDrawable()).getCreatedFromResId()); // the downloaded training_camp image
		// The chosen zone is also stored in preferences.
		assertEquals(1, launcher.getSharedPreferences(Zone.PREFERENCE_KEY, 0).getInt(Zone.CURRENT_ZONE_KEY, 0));
		launcher.findViewById(R.id.goButton).performClick();
		assertEquals(1, GameHost.follow(launcher).getIntent().getIntExtra("zone_id", 0));
	}

	/** A trainer of exactly the rank a zone asks for, with the zone before it complete, may go there. */
	@Test
	public void aZoneOpensAtItsRequiredRank() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		GameServer.trainer(GameHost.loginId()).put("rank", 2);
		// Rank 2 is exactly the rank Terajima Shrine asks for, and Luna Woods (zone 2) is reported
		// complete. Both conditions hold, so zone 3 must open.
		GameServer.answerNext("GET trainer_zones", 200, "{\"trainer_zones\":[{\"id\":1,\"zone_id\":2,\"progress\":1.0,\"completion_count\":1}]}");
		ZoneLauncherActivity launcher = launcher(21);
		launcher.findViewById(R.id.zoneView).performClick();
		ZoneSelectActivity select = GameHost.follow(launcher);
		Map<String, View> zones = new HashMap<>();
		GameHost.waitFor(() -> zoneViews(select.findViewById(R.id.pagerContainer), zones).containsKey("Terajima Shrine"));
		zones.get("Terajima Shrine").performClick();
		assertTrue(select.isFinishing());
		assertEquals(3, shadowOf(select).getResultIntent().getIntExtra("zone_id", 0));
	}

	/**
	 * Collects every ZoneView under view, keyed by zone name. A later view with the same name
	 * replaces the earlier one.
	 */
	static Map<String, View> zoneViews(View view, Map<String, View> out) {
		if (view instanceof ZoneView) out.put(((ZoneView) view).getZone().name, view);
		else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) zoneViews(((ViewGroup) view).getChildAt(i), out);
		return out;
	}

	@Test
	public void tutorialTakesTheFirstMonsterAlong() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		((List<?>) GameServer.trainer(GameHost.loginId()).get("active_team_ids")).clear(); // a new player's monster is in no team yet
		GameServer.trainer(GameHost.loginId()).put("current_zone_id", 0); // nor is the player in a zone
		// Step 2 starts the zone tutorial. Tapping the team background is then the only way on,
		// since Go is hidden and not clickable.
		ZoneLauncherActivity launcher = launcher(2);
		shows(launcher, "[dialog] Zones are where you go to gain money and XP");
		closePopup();
		shows(launcher, "[dialog] First, pick a monster to take along to training camp.");
		closePopup();
		View go = launcher.findViewById(R.id.goButton), tip = launcher.findViewById(R.id.tapHereTip);
		assertEquals(tip, launcher.arrowed);
		shows(launcher, "Tap here to pick your team!");
		assertEquals(View.INVISIBLE, go.getVisibility());
		assertFalse(go.isClickable());
		launcher.findViewById(R.id.teamBackground).performClick();
		PetPickerActivity picker = GameHost.follow(launcher);
		pick(picker, 0);
		assertEquals(picker.findViewById(R.id.doneButton), picker.arrowed);
		picker.findViewById(R.id.doneButton).performClick();
		GameHost.waitFor(picker::isFinishing);
		GameHost.back(picker, launcher);
		shows(launcher, "[dialog] Great, now that you have your monster picked out");
		closePopup();
		// Picking the team and closing the follow-up message brings the main tutorial to step 7.
		assertEquals(7, tutorialStep());
		assertEquals(go, launcher.arrowed);
		assertTrue(go.getVisibility() == View.VISIBLE && go.isClickable());
		assertEquals("1 | Emberpup | ", texts(launcher.findViewById(R.id.currentTeam)));
		go.performClick();
		assertEquals(1, GameHost.follow(launcher).getIntent().getIntExtra("zone_id", 0)); // training camp
	}

	@Test
	public void aTutorialMessageTakenDownUnreadStaysAtItsStep() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		ZoneLauncherActivity launcher = launcher(2);
		shows(launcher, "[dialog] Zones are where you go to gain money and XP");
		// The activity is destroyed while the first message is still showing. The step must not
		// advance for a message never closed.
		GameHost.controller(launcher).pause().stop().destroy(); // as a turn of the device does, before it makes the screen again
		GameHost.idle();
		assertEquals(2, tutorialStep());
	}
}
