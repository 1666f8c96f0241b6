package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.evvetor.monsterkingdom.network.IGameInterfaceResult;
import com.evvetor.monsterkingdom.view.ItemPickerDialog;
import com.evvetor.monsterkingdom.view.PetProfileDialog;
import com.evvetor.monsterkingdom.view.PlayPen;
import com.evvetor.monsterkingdom.view.UpsellDialog;
import com.evvetor.monsterkingdom.view.ZDialog;
import com.evvetor.monsterkingdom.view.ZPopupQueue;
import com.evvetor.standin.GameServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** My monsters: the profile from the PlayPen and the gallery, stat points, abilities, items and slots, selling, resetting, pet popups. */
@RunWith(GameHostRunner.class)
public class PetProfileDialogTest {
	/**
	 * Home activity opened by start(); it stays null until a test calls it.
	 */
	HomeScreenActivity home;
	Map<String, Object> pet; // the player's Emberpup on the server

	@Before
	public void setUp() {
		GameHost.setUp();
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		// The new player's first pet row; edits to this map before start() show up in the game, as
		// the level 6 test shows.
		pet = GameServer.rows("pets", "trainer_id", GameServer.trainer(GameHost.loginId()).get("id")).get(0);
		GameHost.pastTutorial();
	}

	void start(int levelUpStep) {
		// Tests pass 0 or 2; with 0, a pet that has stat points opens its first profile with two
		// hint popups.
		TutorialTrack.getTrack("level_up").setStep(RuntimeEnvironment.getApplication(), levelUpStep);
		home = (HomeScreenActivity) GameHost.start();
		// Waiting for the Battle text makes sure Home has loaded before the test acts.
		shows("Battle");
	}

	void shows(String text) {
		// Polls rather than checking once, since screens and popups update asynchronously.
		GameHost.waitFor(() -> GameHost.texts(home).contains(text));
	}

	static ZDialog top() {
		// Null when no popup is showing, which the closing assertions rely on.
		return ZPopupQueue.getSharedQueue().getCurrentPopup();
	}

	static View find(int id) {
		return top().getView().findViewById(id);
	}

	static void tap(View view, View at) {
		// The centre of the child in its parent's coordinates, where the touch is delivered.
		float x = at.getLeft() + at.getWidth() / 2f, y = at.getTop() + at.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Both events go to the parent, so its own touch handling decides what was tapped; idling
		// then runs whatever the tap started.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		GameHost.idle();
	}

	void tapGalleryCard() {
		Gallery gallery = home.findViewById(R.id.myMonstersGallery);
		// The gallery must have a selected card before a tap can land on it.
		GameHost.waitFor(() -> gallery.getSelectedView() != null);
		tap(gallery, gallery.getSelectedView());
	}

	static void press(int id) {
		find(id).performClick();
		GameHost.idle();
	}

	static void slot(int id) {
		// Item slots are containers, so the click goes to the button inside.
		find(id).findViewById(R.id.itemButton).performClick();
		GameHost.idle();
	}

	/** Opens the item picker on the first slot once its grid has settled (the shop button half over it). */
	static GridView picker() {
		GameHost.waitFor(() -> top() instanceof PetProfileDialog);
		slot(R.id.itemSlot1);
		// Waiting for both the picker and the negative margin keeps item clicks from landing
		// before cell positions are final.
		GameHost.waitFor(() -> top() instanceof ItemPickerDialog && ((LinearLayout.LayoutParams) find(R.id.shopButton).getLayoutParams()).topMargin < 0);
		GameHost.idle();
		return (GridView) find(R.id.items);
	}

	static void answer(String message, int button) {
		// Only the latest alert is read, so the message check also confirms which question is
		// being answered.
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(message, shadowOf(alert).getMessage());
		alert.getButton(button).performClick();
		GameHost.idle();
	}

	View ability(int i) {
		// Index 0 is Fireball and index 1 is Burn in the Emberpup's ability list.
		return ((ViewGroup) find(R.id.abilitiesLayout)).getChildAt(i);
	}

	boolean sent(String request) {
		// Matches the start of each recorded request line, method first, so "PUT" matches any PUT.
		return GameServer.requests.stream().anyMatch(r -> r.startsWith(request));
	}

	@Test
	public void aMonsterInThePenOrTheGalleryOpensItsProfile() {
		start(0);
		PlayPen pen = home.findViewById(R.id.playPen);
		GameHost.waitFor(() -> pen.petViews.size() == 1 && pen.petViews.get(0).getAnimation() != null);
		tap(pen, pen.petViews.get(0));
		shows("[dialog] 1 | Emberpup | baby | 0 / 100 xp | Attack | 10 | Life | 75 | Mana | 35 | Equip\nItem | Equip\nItem | Equip\nItem | "
				+ "Abilities | level 1 | Fireball | mana cost: 10 | Deals 20 fire damage. | train | level 1 | Burn | mana cost: 8 | Burns for 5 damage a turn. |");
		// Slots 4 and 5 start locked; the unlock test later pays to open them.
		for (int slot : new int[] {R.id.itemSlot4, R.id.itemSlot5}) assertEquals(View.VISIBLE, find(slot).findViewById(R.id.lockImage).getVisibility());
		assertEquals(View.VISIBLE, ability(1).findViewById(R.id.lockOverlay).getVisibility());
		assertTrue(find(R.id.sellButton).isShown() && find(R.id.resetButton).isShown());

		ability(1).performClick();
		shows("[dialog] Level your monster to the next evolution to unlock this ability!");
		press(R.id.doneButton);
		// Training is refused below level 3, and this Emberpup is level 1.
		ability(0).findViewById(R.id.upgradeButton).performClick();
		shows("[dialog] Your Emberpup must be at least level 3 before training this ability");
		press(R.id.doneButton);
		top().getCloseButton().performClick();
		GameHost.idle();
		assertNull(top());

		home.findViewById(R.id.myMonstersButton).performClick();
		shows("Battle | 1 | Emberpup | 75 | 35 | 10 |");
		tapGalleryCard();
		shows("[dialog] 1 | Emberpup | baby |");
		// Opening the profile twice with no changes sends no PUT.
		assertFalse(sent("PUT"));
	}

	@Test
	public void statPointsPreviewUntilSavedAndAbilitiesTrainForMoney() {
		// Level 6 with 2 stat points makes the profile offer points and allows Fireball training.
		pet.put("level", 6);
		pet.put("stat_points", 2);
		start(0);
		home.findViewById(R.id.myMonstersButton).performClick();
		tapGalleryCard();
		shows("[dialog] Each time your monster levels up, you get to allocate more points to its stats.");
		press(R.id.doneButton);
		shows("[dialog] You can also level up your monster's abilities from its profile by training their abilities.");
		press(R.id.doneButton);
		shows("| 2 points | Attack | 10 | Life | 75 | Mana | 35 |");
		press(R.id.moreAttack);
		shows("| 1 point | Attack | 11 | Life | 75 |");
		// One point takes Attack from 10 to 11 and the other takes Life from 75 to 80, so a point
		// is worth 5 life here.
		press(R.id.moreLife);
		press(R.id.moreMana); // no point left: ignored
		shows("|   | Attack | 11 | Life | 80 | Mana | 35 |");

		ability(0).findViewById(R.id.upgradeButton).performClick();
		// Training costs $100 and the player has exactly $100, so money drops to 0 and the next
		// try is refused.
		shows("[dialog] Train level 2 Fireball | level 2 | Fireball | mana cost: 12 | Deals 28 fire damage. | Cost: $100 | You have: $100 | Cancel | Train |");
		press(R.id.trainButton);
		GameHost.waitFor(() -> top() instanceof PetProfileDialog);
		shows("| Abilities | level 2 | Fireball | mana cost: 12 |");
		assertEquals(0, GameServer.trainer(GameHost.loginId()).get("money"));
		ability(0).findViewById(R.id.upgradeButton).performClick();
		shows("[dialog] You don't have enough money to upgrade this ability.");
		press(R.id.doneButton);

		top().getCloseButton().performClick();
		GameHost.waitFor(() -> top() == null);
		tapGalleryCard(); // saved: the server's answer to PUT pets/<id>
		// The reopened profile keeps the points spent before closing: Attack 11, Life 80.
		shows("6 | Emberpup | baby | 0 / 100 xp | Attack | 11 | Life | 80 | Mana | 35 |");
	}

	@Test
	public void theTutorialsManaWoodGoesOnAndComesOffAndTheShopIsAtHand() throws Exception {
		// The main tutorial is set to step 13; equipping the mana wood moves it on to 14.
		TutorialTrack.getTrack("main").setStep(RuntimeEnvironment.getApplication(), 13);
		start(0);
		boolean[] bought = {false};
		// Buys item 1000 through the game interface; the flag is an array so the anonymous
		// callback can set it.
		home.gameInterface.buyItem(1000, new IGameInterfaceResult.Stub() {
			public void success(Bundle data) {
				bought[0] = true;
			}
		});
		GameHost.waitFor(() -> bought[0]);
		// After the purchase, Home points its arrow at the My Monsters button.
		assertSame(home.findViewById(R.id.myMonstersButton), home.arrowed);
		home.findViewById(R.id.myMonstersButton).performClick();
		tapGalleryCard();
		GridView grid = picker();
		grid.performItemClick(grid.getChildAt(0), 0, 0); // a padding cell over the items
		press(R.id.selectButton); // nothing selected yet
		// Cell 4 holds the Mana Wood.
		grid.performItemClick(grid.getChildAt(4), 4, 0);
		shows("[dialog] Shop | Mana Wood | A piece of enchanted wood. +10 mana. | Equip |");
		press(R.id.selectButton);
		shows("[dialog] Now that we have the mana wood equipped let's get back to training camp!");
		assertEquals(14, TutorialTrack.getTrack("main").getStep(home));
		press(R.id.doneButton);
		// Mana rises from 35 to 45, and one Equip Item slot now shows the item's image.
		shows("Mana | 45 | Equip\nItem | Equip\nItem | Abilities |");
		assertTrue(find(R.id.itemSlot1).findViewById(R.id.itemImage).isShown());

		GridView again = picker();
		// In the reopened picker, cell 5 is the Unequip entry.
		again.performItemClick(again.getChildAt(5), 5, 0);
		shows("[dialog] Shop | Unequip Item |");
		press(R.id.selectButton);
		shows("Mana | 35 | Equip\nItem | Equip\nItem | Equip\nItem | Abilities |");
		List<String> equips = GameServer.requests.stream().filter(r -> r.startsWith("PUT owned_items/")).collect(java.util.stream.Collectors.toList());
		assertEquals(2, equips.size());
		// The second equip request names owned item 0 with slot 0, which takes the item off.
		assertTrue(equips.get(1), equips.get(1).startsWith("PUT owned_items/0 ") && equips.get(1).contains("\"slot\":0"));

		picker();
		press(R.id.shopButton);
		Intent shop = shadowOf(home).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		// The shop is started with close_after_purchase set, so it closes once a purchase is made.
		assertTrue(shop.getBooleanExtra("close_after_purchase", false));
	}

	@Test
	public void resetAndSlotsCostMushroomsThenTheUpsellOpensAndSellingPays() {
		int tidefin = GameServer.addPet(GameHost.loginId(), 2, 3); // first in the gallery: the highest level
		// One stat point lets the test spend it on Mana before the reset.
		GameServer.rows("pets", "id", tidefin).get(0).put("stat_points", 1);
		start(2);
		home.findViewById(R.id.myMonstersButton).performClick();
		tapGalleryCard();
		press(R.id.moreMana);
		top().getCloseButton().performClick();
		GameHost.waitFor(() -> top() == null);
		tapGalleryCard();
		shows("[dialog] 3 | Tidefin | baby | 0 / 300 xp | Attack | 14 | Life | 105 | Mana | 48 |");

		press(R.id.resetButton);
		// Declining sends no reset request.
		answer("Reset your monster's stat points for 10 mushrooms?", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(sent("GET pets/reset"));
		press(R.id.resetButton);
		answer("Reset your monster's stat points for 10 mushrooms?", AlertDialog.BUTTON_POSITIVE);
		// The reset refunds the point: Mana goes from 48 back to 45 and 1 point is free again, so
		// a point adds 3 mana for this pet.
		shows("| 1 point | Attack | 14 | Life | 105 | Mana | 45 |");

		slot(R.id.itemSlot4);
		answer("Unlock this item slot for 10 mushrooms?", AlertDialog.BUTTON_POSITIVE);
		shows("Equip\nItem | Equip\nItem | Equip\nItem | Equip\nItem | Abilities");
		// Two payments of 10 mushrooms, the reset and slot 4, bring tokens down to 0.
		assertEquals(0, GameServer.trainer(GameHost.loginId()).get("tokens"));
		slot(R.id.itemSlot5);
		answer("Unlock this item slot for 10 mushrooms?", AlertDialog.BUTTON_POSITIVE);
		// With no mushrooms left, unlocking slot 5 opens the mushroom upsell, found by its layout
		// id used as the fragment tag.
		GameHost.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.layout.mushroom_upsell)) instanceof UpsellDialog);
		((ZDialog) home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.layout.mushroom_upsell))).getCloseButton().performClick();
		GameHost.idle();

		press(R.id.moreMana); // a point given, then the monster sold
		press(R.id.sellButton);
		// Selling pays $60, so the money on the restarted Home reads 160, up from 100.
		answer("Sell Tidefin for $60?", AlertDialog.BUTTON_POSITIVE);
		Activity again = GameHost.follow(home); // the Home screen starts over without it
		GameHost.waitFor(() -> GameHost.texts(again).contains("energy | 160 | 0 |"));
		// Only the Emberpup is left in the pen.
		assertEquals(1, ((PlayPen) again.findViewById(R.id.playPen)).petViews.size());
		assertTrue(GameServer.rows("pets", "id", tidefin).isEmpty());
	}

	@Test
	public void theServersPetPopupsShowOneAfterAnother() throws Exception {
		// The point spent below gives the close a change to save, which the prepared reply
		// answers.
		pet.put("stat_points", 1);
		start(2);
		home.findViewById(R.id.myMonstersButton).performClick();
		tapGalleryCard();
		press(R.id.moreAttack);
		// Copies of the pet row: grown is the Emberpup at level 5 and stage 2, and found is a new
		// Sparkit with id 4242.
		Map<String, Object> grown = new LinkedHashMap<>(pet), found = new LinkedHashMap<>(pet);
		grown.putAll(Map.of("level", 5, "stage", 2, "stat_points", 0, "owned_items", List.of()));
		found.putAll(Map.of("id", 4242, "name", "Sparkit", "breed_id", 4, "owned_items", List.of()));
		Map<String, Object> popups = Map.of("new_pet", Map.of("pet", found, "message", "You found a Sparkit!"),
				"evolution", List.of(Map.of("pet", grown, "pre_evolution_message", "What? Emberpup is evolving!", "post_evolution_message", "Emberpup evolved!")),
				"mastered", List.of(Map.of("pet", grown, "message", "Emberpup mastered its abilities!")),
				"level_up", List.of(Map.of("pet", grown, "message", "Emberpup reached level 5!")),
				"component", List.of(Map.of("component_id", 1, "message", "You found a Crest Shard!",
						"trainer_component", Map.of("id", 77, "component_id", 1, "trainer_id", pet.get("trainer_id"), "quantity", 1))));
		// The next PUT for this pet returns the grown pet together with all the popup data at
		// once.
		GameServer.answerNext("PUT pets/" + pet.get("id"), 200, new ObjectMapper().writeValueAsString(Map.of("pet", grown, "popup_data", popups)));
		top().getCloseButton().performClick();

		// The popups follow a fixed order (new pet, evolution, mastered, level up, then
		// component), each shown after the one before it closes.
		shows("[dialog] You found a Sparkit! | 10 | 75 | 35 |");
		top().getCloseButton().performClick();
		shows("[dialog] What? Emberpup is evolving!");
		shows("[dialog] Emberpup evolved!");
		press(R.id.levelUpButton);
		shows("[dialog] 5 | Emberpup | adolescent |");
		top().getCloseButton().performClick();
		shows("[dialog] Emberpup mastered its abilities!");
		press(R.id.levelUpButton);
		shows("[dialog] 5 | Emberpup | adolescent |");
		top().getCloseButton().performClick();
		shows("[dialog] Level 5 | Emberpup reached level 5!");
		press(R.id.viewProfileButton);
		shows("[dialog] 5 | Emberpup | adolescent |");
		top().getCloseButton().performClick();
		shows("[dialog] OK | You found a Crest Shard! |");
		press(R.id.okButton);
		// After the last popup the queue is empty.
		assertNull(top());
	}
}
