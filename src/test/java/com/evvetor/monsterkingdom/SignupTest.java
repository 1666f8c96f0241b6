/*
 * Robolectric tests of signing up. One covers the full path from the launcher through name entry,
 * the intro scene and picking a first monster to landing on Home. The other covers refusals for an
 * empty or taken name. Signup runs under its own controller because the test must stop it while
 * the scene runs and must hand the scene's result back to it by hand. popup reads the current
 * popup from the shared ZPopupQueue, where the game's dialogs are shown.
 */
package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvetor.monsterkingdom.view.PlayPen;
import com.evvetor.monsterkingdom.view.ZPopupQueue;
import com.evvetor.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(GameHostRunner.class)
public class SignupTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	static EditText nameField(Activity signup) {
		// The editable field is the second child of the username frame.
		return (EditText) ((FrameLayout) signup.findViewById(R.id.usernameLayout)).getChildAt(1);
	}

	static View popup() {
		return ZPopupQueue.getSharedQueue().getCurrentPopup().getView();
	}

	static void waitForText(Activity activity, String text) {
		GameHost.waitFor(() -> GameHost.texts(activity).contains(text));
	}

	@Test
	public void signUpWatchIntroPickMonsterAndLandOnHome() {
		Activity launcher = GameHost.launch(new Intent(RuntimeEnvironment.getApplication(), MonsterKingdomActivity.class));
		// The launcher only asks for signup through an intent, so the test builds signup from that
		// intent and sets it up itself.
		GameHost.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
		SignupActivity signup = controller.get();
		nameField(signup).setText("Misty");
		assertTrue(((TextView) signup.findViewById(R.id.username)).getText().toString().startsWith("Misty"));
		signup.findViewById(R.id.goButton).performClick();

		Activity scene = GameHost.follow(signup);
		// Signup is paused and stopped, as it would be behind the scene.
		controller.pause().stop();
		TextView line = scene.findViewById(R.id.textView);
		// The scene's lines appear over time, so the test waits for the first text.
		GameHost.waitFor(() -> line.getText().length() > 0);
		scene.findViewById(R.id.layout).performClick(); // the first tap shows the whole line, the next one the next line
		GameHost.waitFor(() -> line.getText().toString().equals("Hi there! I'm Lila, and this is Monster Kingdom!"));
		GameHost.controller(scene).pause().stop().restart().resume(); // the player leaves the game and comes back: the same line
		GameHost.idle();
		assertEquals("Hi there! I'm Lila, and this is Monster Kingdom!", line.getText().toString());
		scene.findViewById(R.id.layout).performClick();
		GameHost.waitFor(() -> line.getText().toString().startsWith("And I'm Coach Bob."));
		GameHost.waitFor(() -> { scene.findViewById(R.id.layout).performClick(); return scene.isFinishing(); }); // the last line, Lila leaves, the scene ends
		// The scene's result code and intent are delivered to signup by hand, because nothing else
		// passes them back.
		shadowOf(signup).receiveResult(scene.getIntent(), shadowOf(scene).getResultCode(), shadowOf(scene).getResultIntent());
		controller.restart().resume();
		controller.pause().resume(); // screen off and on: the first pet dialog stays the only one

		GameHost.idle();
		// Tapping family2 shows its details, and selectButton2 then chooses it.
		popup().findViewWithTag("family2").performClick();
		assertTrue(GameHost.texts(signup).contains("[dialog] Tide | Calm and tough: Tide monsters shield themselves and heal. | Choose |"));
		popup().findViewWithTag("selectButton2").performClick();
		waitForText(signup, "[dialog] Meet Tidefin, your very first monster! | 10 | 75 | 35 |");
		ZPopupQueue.getSharedQueue().getCurrentPopup().getCloseButton().performClick();

		Activity home = GameHost.follow(signup);
		// Home's header must show the new name and the starting balances.
		waitForText(home, "Misty | 1000 | 20 / 20  energy | 100 | 20 |");
		assertTrue(GameHost.texts(home).contains("[dialog] Hi there! I'm Lila."));
		PlayPen pen = home.findViewById(R.id.playPen);
		GameHost.waitFor(() -> pen.petViews.size() == 1);
		assertEquals("Tidefin", pen.petViews.get(0).petView.pet.name);
		// The pet POST must carry the chosen family.
		assertTrue(GameServer.requests.stream().anyMatch(r -> r.startsWith("POST pets") && r.contains("\"family\":\"Tide\"")));
	}

	@Test
	public void refusedNamesComeBackAsAlertsBackIsIgnoredTermsOpen() {
		// The name belongs to a different login id, so it is taken for this player.
		GameServer.addPlayer("another-install", "Ash");
		Activity signup = GameHost.start();
		signup.findViewById(R.id.goButton).performClick();
		waitForText(signup, "[dialog] Please choose a username!");
		popup().findViewById(R.id.doneButton).performClick();
		nameField(signup).setText("Ash");
		// Pressing Done on the keyboard submits the name as well.
		nameField(signup).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitForText(signup, "[dialog] Sorry, the username Ash is already taken.");
		popup().findViewById(R.id.doneButton).performClick();
		// The refusal created no second trainer with that name.
		assertEquals(1, GameServer.rows("trainers", "username", "Ash").size());

		signup.onBackPressed();
		// Back on signup must not close it.
		assertFalse(signup.isFinishing());
		signup.findViewById(R.id.termsButton).performClick();
		assertEquals(TermsActivity.class, GameHost.follow(signup).getClass());
	}
}
