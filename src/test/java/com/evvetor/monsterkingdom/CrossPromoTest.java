package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evvetor.standin.GameServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(GameHostRunner.class)
public class CrossPromoTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	/**
	 * Map.of builds an immutable map that rejects null values, so the fixed fields are copied into
	 * a HashMap before offer_type, which may be null, is put in.
	 */
	static Map<String, Object> offer(String type, boolean forced) {
		Map<String, Object> offer = new HashMap<>(Map.of("offer_title", "Monster Racing", "offer_message", "Race your monsters!",
				"button_title", "Get it", "url", "http://example.com/racing", "forced", forced));
		offer.put("offer_type", type);
		return offer;
	}

	@Test
	public void aContentPromoShowsAtStartGoOpensItsAddressThenTheGameGoesOn() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		// Only the side effect of this completed start matters here; the list of screens it
		// returns is ignored.
		opened(); // the game has run before: its content is here
		GameServer.promo = offer(null, false);
		ActivityController<MonsterKingdomActivity> launcher = Robolectric.buildActivity(MonsterKingdomActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MonsterKingdomActivity.class)).setup();
		// The launcher's controller is built here and not through GameHost.launch, so follow only
		// reads the promo it starts.
		CrossPromoActivity promo = GameHost.follow(launcher.get());
		assertTrue(GameHost.texts(promo), GameHost.texts(promo).contains("Monster Racing | Get it | Race your monsters! |"));
		assertEquals(View.VISIBLE, promo.findViewById(R.id.back).getVisibility());
		// The launcher goes to the background before Go, so the later restart().resume() is a real
		// return to it.
		launcher.pause().stop();
		promo.findViewById(R.id.goButton).performClick();
		Intent site = shadowOf(promo).getNextStartedActivity();
		// Action and data are joined into one string, so a failed assertion shows both.
		assertEquals(Intent.ACTION_VIEW + " http://example.com/racing", site.getAction() + " " + site.getData());
		assertTrue(promo.isFinishing());
		// The player exists on the server and content is present, so the resumed launcher goes on
		// to Home.
		launcher.restart().resume();
		assertEquals(HomeScreenActivity.class, GameHost.follow(launcher.get()).getClass());
	}

	@Test
	public void aForcedPromoHasNoBackAndOnAFirstStartGoesOnToSignup() {
		GameServer.promo = offer(null, true); // a new install: no content on the device yet
		ActivityController<MonsterKingdomActivity> launcher = Robolectric.buildActivity(MonsterKingdomActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MonsterKingdomActivity.class)).setup();
		CrossPromoActivity promo = GameHost.follow(launcher.get());
		assertEquals(View.INVISIBLE, promo.findViewById(R.id.back).getVisibility());
		launcher.pause().stop();
		promo.findViewById(R.id.goButton).performClick();
		shadowOf(promo).getNextStartedActivity(); // its site
		// The promo is destroyed before the launcher resumes; controller finds it because follow
		// launched it through GameHost.launch, which records each controller.
		GameHost.controller(promo).pause().stop().destroy();
		launcher.restart().resume();
		// On this first start, the resumed launcher goes on to SignupActivity and not to Home.
		assertEquals(SignupActivity.class, GameHost.follow(launcher.get()).getClass());
	}

	/** The screens a start of the game opens. */
	static String opened() {
		Activity launcher = GameHost.launch(new Intent(RuntimeEnvironment.getApplication(), MonsterKingdomActivity.class));
		// opened is complete only once the launcher has finished; waitFor fails after 30 s
		// otherwise.
		GameHost.waitFor(launcher::isFinishing);
		List<String> opened = new ArrayList<>();
		// Started intents come off the shadow newest first, and inserting each at index 0 restores
		// start order. For example, Home then a promo reads [.HomeScreenActivity,
		// .CrossPromoActivity], with short class names relative to the app package.
		for (Intent i; (i = shadowOf(launcher).getNextStartedActivity()) != null; ) opened.add(0, i.getComponent().getShortClassName());
		return opened.toString();
	}

	@Test
	public void aTextAdFromLoadGameOpensOverHomeOnceTheTutorialIsDone() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		GameServer.ad = offer("text", false);
		// Before the tutorial is done, a text ad opens nothing over Home.
		assertEquals("[.HomeScreenActivity]", opened());
		GameHost.pastTutorial();
		GameServer.ad = offer("featured", false);
		// Even past the tutorial, a featured ad opens nothing; only the text type below adds the
		// promo screen.
		assertEquals("[.HomeScreenActivity]", opened());
		GameServer.ad = offer("text", false);
		assertEquals("[.HomeScreenActivity, .CrossPromoActivity]", opened());
	}
}
