/*
 * Tests wall screens: the player's own wall with replies, a failed post and a delete, then a
 * wall-to-wall thread and another trainer's wall reached through a profile. The static helpers
 * serve other tests as well. menu() opens an item of Home's springboard menu, and button() is the
 * tree search it relies on. waitForText() polls the screen's joined texts, entry() reads a drawn
 * list row, and post() fills in whichever post dialog opened last.
 */
package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.evvetor.monsterkingdom.network.IGameInterface;
import com.evvetor.monsterkingdom.network.IGameInterfaceResult;
import com.evvetor.monsterkingdom.view.DefaultTextButton;
import com.evvetor.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(GameHostRunner.class)
public class WallActivityTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	/**
	 * Searches the view tree depth-first for a DefaultTextButton whose label equals text. It
	 * returns the first match in child order, or null if none is found.
	 */
	static View button(View v, String text) {
		if (v instanceof DefaultTextButton && text.contentEquals(((DefaultTextButton) v).textView.getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = button(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Home's springboard menu (menuButtons or socialButtons): extends it, taps an item and follows to its screen. */
	static Activity menu(Activity home, int menuId, String item) {
		ViewGroup menu = home.findViewById(menuId);
		// The menu fills after Home starts; more than one child means its items exist, and child 0
		// is tapped first to extend the menu.
		GameHost.waitFor(() -> menu.getChildCount() > 1);
		menu.getChildAt(0).performClick();
		button(menu, item).performClick();
		return GameHost.follow(home);
	}

	/** The player's Home, then My Wall, showing Rowan's welcome entry. */
	static Activity myWall() {
		Activity wall = menu(GameHost.start(), R.id.socialButtons, "My Wall");
		waitForText(wall, "Fancy a spar?");
		return wall;
	}

	static void waitForText(Activity activity, String text) {
		// Polls the screen's joined texts, so text split across views or placed in dialogs counts
		// as long as it is joined.
		GameHost.waitFor(() -> GameHost.texts(activity).contains(text));
	}

	static View entry(Activity wall, int i) {
		// The index is among the drawn rows; entries are listed newest first.
		return ((ListView) wall.findViewById(R.id.entriesLayout)).getChildAt(i);
	}

	/** Types into the WallPostDialog that opens and taps its post button. */
	static void post(String text) {
		// Waits until the newest dialog has a body field, since an older dialog can still be the
		// latest one when post is called.
		GameHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.bodyText) != null);
		// Works on the dialog's decor view, so the lookups below see the whole dialog layout.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) dialog.findViewById(R.id.bodyText)).setText(text);
		dialog.findViewById(R.id.postButton).performClick();
	}

	@Test
	public void myWallRepliesAndDeletes() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		Activity wall = myWall();
		assertTrue(GameHost.texts(wall).startsWith("Your Wall | Rowan |"));
		// On the player's own wall the post button is hidden, so replies go through an entry's
		// reply button.
		assertEquals(View.INVISIBLE, wall.findViewById(R.id.postButton).getVisibility());

		BaseActivity base = (BaseActivity) wall;
		// Keeps the real service so it can be restored, then swaps in one whose postWallEntry
		// fails as if the connection were lost.
		IGameInterface service = base.gameInterface;
		base.gameInterface = new IGameInterface.Default() {
			@Override
			public void postWallEntry(int recipientId, String body, boolean wallToWall, IGameInterfaceResult callback) throws RemoteException {
				throw new DeadObjectException(); // the service's connection is lost
			}
		};
		entry(wall, 0).findViewById(R.id.replyButton).performClick();
		post("Sure, after lunch!");
		// The post dialog's button is kept so the same post can be retried after the error.
		View postButton = ShadowDialog.getLatestDialog().findViewById(R.id.postButton);
		GameHost.idle();
		assertTrue(GameHost.texts(wall).contains("[dialog] Oops, there was an error processing your request, please try again. |"));
		// After the failure the loading overlay is also detached, so the screen is not left
		// blocked.
		assertNull(base.overlay.getParent());
		ZoneLauncherTest.closePopup();
		base.gameInterface = service;
		postButton.performClick(); // the post dialog is still open: again
		waitForText(wall, "Message posted!");
		// Exactly one such entry exists, so the failed first attempt wrote nothing.
		assertEquals(1, GameServer.rows("wall_entries", "recipient_id", 5, "body", "Sure, after lunch!").size());

		// The welcome entry's id is read first, to match the path of the DELETE request.
		Object id = GameServer.rows("wall_entries", "body", "Welcome to the Kingdom! Fancy a spar?").get(0).get("id");
		entry(wall, 0).performLongClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // wall_menu: Delete
		GameHost.waitFor(() -> !GameHost.texts(wall).contains("Fancy a spar?"));
		assertTrue(GameServer.requests.contains("DELETE wall_entries/" + id));
	}

	@Test
	public void wallToWallThenAProfilesWallTakePosts() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		Activity w2w = myWall();
		// The wall-to-wall button on the welcome entry opens the thread with that entry's author.
		entry(w2w, 0).findViewById(R.id.wallToWallButton).performClick();
		w2w = GameHost.follow(w2w);
		waitForText(w2w, "Fancy a spar?");
		assertTrue(GameHost.texts(w2w).startsWith("Wall-to-Wall with Rowan | Rowan |"));
		w2w.findViewById(R.id.postButton).performClick();
		post("Ready when you are");
		waitForText(w2w, "Message posted!");
		// Newest first: the player's post sits above the welcome entry, and a dialog follows it.
		assertTrue(GameHost.texts(w2w).matches("Wall-to-Wall with Rowan \\| Ash \\| [^|]+ \\| Ready when you are \\| Rowan \\| [^|]+ \\| Welcome to the Kingdom! Fancy a spar\\? \\| \\[dialog\\].*"));

		// After the new post, entry 1 is the welcome entry, and its name label opens the author's
		// profile.
		entry(w2w, 1).findViewById(R.id.nameLabel).performClick();
		Activity profile = GameHost.follow(w2w);
		waitForText(profile, "Training hard!");
		profile.findViewById(R.id.wallButton).performClick();
		Activity wall = GameHost.follow(profile);
		waitForText(wall, "Nice monsters, Rowan!");
		assertTrue(GameHost.texts(wall).startsWith("Rowan's Wall | Ash |"));
		wall.findViewById(R.id.postButton).performClick();
		post("Good luck Rowan");
		waitForText(wall, "Message posted!");
		// Both of the player's posts head that trainer's wall, newest first, above the older
		// entries.
		assertTrue(GameHost.texts(wall).matches("Rowan's Wall \\| Ash \\| [^|]+ \\| Good luck Rowan \\| Ash \\| [^|]+ \\| Ready when you are \\| Mira .*"));
	}
}
