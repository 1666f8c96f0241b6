/*
 * Robolectric tests of a trainer's profile screen. For another trainer, reached from the wall, the
 * tests follow, unfollow, block, unblock and feed that trainer's hungry monsters. On one's own
 * profile they set a status and check that those actions are hidden. A button's state is read from
 * the resource id its drawable was built from, and tapUntil pairs a tap with a wait until the
 * server's answer swaps that image. Each test first registers the logged-in player on GameServer,
 * so the game starts as an existing trainer.
 */
package com.evvetor.monsterkingdom;

import static com.evvetor.monsterkingdom.WallActivityTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evvetor.monsterkingdom.view.PlayPen;
import com.evvetor.monsterkingdom.view.PlayPenPetView;
import com.evvetor.standin.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(GameHostRunner.class)
public class ProfileActivityTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	/** Rowan's profile, reached from his entry on My Wall. */
	static Activity rowan() {
		// The profile is opened by tapping the name on the first wall entry, and waiting for the
		// status text means the profile data has arrived before callers read the screen.
		Activity wall = WallActivityTest.myWall();
		WallActivityTest.entry(wall, 0).findViewById(R.id.nameLabel).performClick();
		Activity profile = GameHost.follow(wall);
		waitForText(profile, "Training hard!");
		return profile;
	}

	static int image(Activity activity, int id) {
		// getCreatedFromResId returns the drawable resource the ImageView's picture was built
		// from, so tests can compare button images by resource id.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Taps a button and waits for the server's answer to change its image. */
	static void tapUntil(Activity activity, int id, int image) {
		activity.findViewById(id).performClick();
		// Polling until the image matches means the tap's server round trip has finished when this
		// returns.
		GameHost.waitFor(() -> image(activity, id) == image);
	}

	@Test
	public void followUnfollowBlockUnblock() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		// Zero berries makes the profile show the out-of-berries hint that is asserted below.
		GameServer.trainer(GameHost.loginId()).put("berries", 0);
		Activity profile = rowan();
		assertTrue(GameHost.texts(profile).startsWith("Rowan | 1120 | Training hard! | 0 - You get more berries once a day or you can buy more in the shop. |"));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.onlineIndicator).getVisibility());
		// The status button stays invisible on someone else's profile.
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.myStatusButton).getVisibility());
		assertEquals(R.drawable.button_friendsadd, image(profile, R.id.friendsButton));

		tapUntil(profile, R.id.friendsButton, R.drawable.button_unfriend);
		// A tap on the button once it shows unfollow asks for confirmation first, so the unfollow
		// happens only after the positive button is pressed.
		profile.findViewById(R.id.friendsButton).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Do you want to remove this friend from your friends list?", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHost.waitFor(() -> image(profile, R.id.friendsButton) == R.drawable.button_friendsadd);
		assertTrue(GameServer.requests.stream().anyMatch(r -> r.startsWith("DELETE friendships/")));

		assertEquals(R.drawable.button_block, image(profile, R.id.blockButton));
		tapUntil(profile, R.id.blockButton, R.drawable.button_unblock);
		waitForText(profile, "Rowan has been blocked from writing on your wall!");
		tapUntil(profile, R.id.blockButton, R.drawable.button_block);
		// Unblocking must send the DELETE for the block, and the exact request path is checked.
		assertTrue(GameServer.requests.contains("DELETE wall_blocks/5"));

		tapUntil(profile, R.id.friendsButton, R.drawable.button_unfriend); // followed again: Rowan shows among Friends
		profile.findViewById(R.id.home).performClick();
		// The home button leads to the next activity, and its Friends menu must now list the
		// followed trainer together with his status.
		waitForText(WallActivityTest.menu(GameHost.follow(profile), R.id.socialButtons, "Friends"), "Rowan | Training hard!");
	}

	static List<PlayPenPetView> hungry(Activity profile) {
		List<PlayPenPetView> out = new ArrayList<>();
		// A pet counts only if it reports hunger and still shows its bubble view, so a fed pet
		// whose bubble has gone drops out of the list.
		for (PlayPenPetView pet : ((PlayPen) profile.findViewById(R.id.playPen)).petViews) if (pet.isHungry() && pet.findViewWithTag("hungryBubble") != null) out.add(pet);
		return out;
	}

	/** Both hungry pets standing still (between walks) at different places, where a tap finds each. */
	static boolean apart(List<PlayPenPetView> h) {
		// Exactly two pets are required. A pet counts as still when it has no running animation,
		// no pending layout, and a width equal to its layout width. The pets must also differ in
		// left or top, so a tap on one pet's centre cannot land on the other.
		return h.size() == 2 && h.stream().allMatch(p -> p.getAnimation() == null && !p.isLayoutRequested() && p.getWidth() == p.getLayoutParams().width)
				&& (h.get(0).getLeft() != h.get(1).getLeft() || h.get(0).getTop() != h.get(1).getTop());
	}

	@Test
	public void feedsAnotherTrainersHungryMonstersOnceAndOffersAFight() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		Activity profile = rowan();
		waitForText(profile, "10 - Tap on hungry monsters to feed them! You get more berries every day.");
		for (int i = 0; i < 1000 && !apart(hungry(profile)); i++) GameHost.idle(); // game time, not the clock: pets walk slowly
		assertTrue(apart(hungry(profile)));
		PlayPen pen = profile.findViewById(R.id.playPen);
		for (PlayPenPetView pet : hungry(profile)) {
			// Tap point is the pet's centre in pen coordinates: a 40-wide pet at left 100 is
			// tapped at x 120.
			float x = pet.getLeft() + pet.getWidth() / 2f, y = pet.getTop() + pet.getHeight() / 2f;
			// A DOWN and an UP at the same point are sent through the pen as one tap.
			pen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			pen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		}
		// Feeding the two pets takes the berry count from 10 to 8.
		waitForText(profile, "8 - Their pets are all fed! Try again tomorrow!");
		assertNull(pen.findViewWithTag("hungryBubble"));
		// Feeding must have been posted to the server under this path.
		assertTrue(GameServer.requests.stream().anyMatch(r -> r.startsWith("POST trainers/feed_pets/5 ")));
		profile.findViewById(R.id.fightButton).performClick(); // sparring itself is a battle job's
		// The test only waits for the fight dialog fragment, found by its tag, and goes no
		// further.
		GameHost.waitFor(() -> ((FragmentActivity) profile).getSupportFragmentManager().findFragmentByTag("TrainerFightDialog") != null);
	}

	@Test
	public void ownProfileSetsStatusAndOffersNoFeedingBlockOrFollow() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		Activity profile = WallActivityTest.menu(GameHost.start(), R.id.menuButtons, "Profile");
		waitForText(profile, "Ash | 1000 |");
		// Block and the berry count are hidden on one's own profile.
		for (int id : new int[] {R.id.blockButton, R.id.berriesLabel}) assertEquals(View.INVISIBLE, profile.findViewById(id).getVisibility());
		// On one's own profile the friends button shows the check image instead of the add image.
		assertEquals(R.drawable.button_friendscheck, image(profile, R.id.friendsButton));
		// Once the single pet has appeared, none of one's own pets may count as hungry, so nothing
		// can be fed here.
		GameHost.waitFor(() -> ((PlayPen) profile.findViewById(R.id.playPen)).petViews.size() == 1);
		assertTrue(hungry(profile).isEmpty());

		profile.findViewById(R.id.myStatusButton).performClick();
		WallActivityTest.post("Out training");
		waitForText(profile, "Ash | 1000 | Out training |");
		assertTrue(GameServer.requests.stream().anyMatch(r -> r.startsWith("POST trainers/set_status ") && r.contains("Out training")));

		// On one's own profile this button opens the friends list instead of following.
		profile.findViewById(R.id.friendsButton).performClick();
		Activity friends = GameHost.follow(profile);
		assertEquals(FriendsActivity.class, friends.getClass());
		waitForText(friends, "Ash | Out training |");
	}
}
