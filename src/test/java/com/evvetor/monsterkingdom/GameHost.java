package com.evvetor.monsterkingdom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.IGameInterface;
import com.evvetor.monsterkingdom.network.InstallationIdentifier;
import com.evvetor.network.session.SigninRequest;
import com.evvetor.standin.GameServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Android host's part that Robolectric leaves undone: the game's server (the stand-in, pointed at
 * by the host setting), the real GameService bound to the app's implicit intent, a media info for raw
 * sounds, starting the activities the app starts, and letting time pass on the main looper while
 * threads work.
 */
public final class GameHost {
	/**
	 * The server starts once per class loader, and the static block sets its address before any
	 * game code reads the property.
	 */
	public static final String server = GameServer.start();
	static {
		System.setProperty("monsterkingdom.server", server);
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // Gallery.setSelection selects and lays out as on a device
	}

	/** A device with the game installed and its service available; call before launching. */
	public static void setUp() {
		GameServer.reset();
		ShadowChoreographer.setPaused(true); // frames run as time passes (idle), so endless animations end
		// Every sound source gets media info: 600000 ms long and ready with no delay, since
		// ShadowMediaPlayer will not prepare a source it has no info for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c"); // a device has one
		// The service is bound by an intent whose action is the interface's class name, as the
		// game binds it.
		Intent bind = new Intent(IGameInterface.class.getName());
		GameService service = Robolectric.buildService(GameService.class, bind).create().get();
		// bindService for that intent then connects to this real GameService's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, GameService.class), service.onBind(bind));
	}

	/** This install's login id, which the server knows its player by. */
	public static String loginId() {
		return InstallationIdentifier.id(RuntimeEnvironment.getApplication().getSharedPreferences(SigninRequest.PREFS_NAME, 0));
	}

	/** This install's player has been through the tutorial. */
	public static void pastTutorial() {
		TutorialTrack.getTrack(TutorialTrack.MAIN).setStep(RuntimeEnvironment.getApplication(), TutorialTrack.kLastTutorialMsg + 1);
	}

	/** Starts the game from its launcher and follows it to the first screen that waits for the player. */
	public static Activity start() {
		Activity launcher = launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MonsterKingdomActivity.class));
		return follow(launcher);
	}

	/** Home, then its Battle button: the battle select screen. */
	public static Activity battles() {
		Activity home = start();
		home.findViewById(R.id.buttonbackright).performClick();
		return follow(home);
	}

	/** What the system does on startActivity: creates, starts and resumes the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static <A extends Activity> A launch(Intent intent) {
		try {
			// The class comes from the intent's component. An unknown class fails the test.
			Class<A> cls = (Class<A>) Class.forName(intent.getComponent().getClassName());
			ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
			A activity = controller.get();
			// Kept so that controller() and back() can take the activity through its lifecycle
			// later.
			controllers.put(activity, controller);
			idle();
			print(activity);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the activity to start another one, then launches that one. */
	public static <A extends Activity> A follow(Activity from) {
		// print always returns true; calling it inside the condition logs each change of the
		// screen while waiting.
		waitFor(() -> print(from) && shadowOf(from).peekNextStartedActivity() != null);
		return launch(shadowOf(from).getNextStartedActivity());
	}

	static String shown;

	/** With -Dmonsterkingdom.print=true (the start command), prints each screen and each change of its texts. */
	static boolean print(Activity activity) {
		String screen = "== " + activity.getClass().getSimpleName() + ": " + texts(activity);
		// shown is static and compares across activities, so a screen is printed again only when
		// it or its texts change.
		if (Boolean.getBoolean("monsterkingdom.print") && !screen.equals(shown)) System.out.println(screen);
		shown = screen;
		return true;
	}

	/** Lets time pass on the main looper until the condition holds while threads work (30 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is real time. Each round lets 16 ms of looper time pass, then sleeps 10 ms
		// so background threads can answer.
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("condition not met within 30 s");
	}

	/** Lets a frame's time pass on the main looper. */
	public static void idle() {
		// 16 ms is about one frame at 60 frames per second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** The texts an activity and the dialogs showing over it show, in view order. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing and owned by this activity count, each prefixed "[dialog]
			// ".
			if (dialog.isShowing() && dialog.getOwnerActivity() == activity) texts(dialog.getWindow().getDecorView(), out.append("[dialog] "));
		}
		return out.toString().trim();
	}

	static void texts(View view, StringBuilder out) {
		// Invisible and gone views are skipped along with all of their children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts are skipped. Each text is followed by " | ", so after trim the result ends
		// in "|", e.g. "Help | Feedback |".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append(" | ");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/**
	 * Entries are never removed; the per-test sandbox starts each test with an empty map.
	 */
	static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	/** The controller of a launched activity, to take it through its lifecycle as the system would. */
	public static ActivityController<?> controller(Activity activity) {
		return controllers.get(activity);
	}

	/** What the system does when an activity finishes: pauses it, hands its result to the one it came from, brings that one back, destroys it. */
	public static void back(Activity child, Activity parent) {
		// The order follows the system: the child pauses, and the parent stops, gets the result,
		// and resumes before the child is destroyed.
		controller(child).pause();
		controller(parent).pause().stop();
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		controller(parent).restart().resume();
		controller(child).stop().destroy();
		idle();
	}
}
