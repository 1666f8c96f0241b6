/*
 * Robolectric tests of the shop: buying and selling items, buying charms with mushrooms, the
 * rewards tab's energy recharge, the mushroom upsell, and resetting the account. openShop seeds
 * the logged-in trainer's money, tokens and any extra fields on GameServer, starts the game and
 * taps Shop. shows then polls the screen text, whose header reads energy, money and tokens, so
 * each check covers both the card and the balances after the server has answered. tapPopup answers
 * popups, and requests counts server calls that share a prefix.
 */
package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Gallery;

import com.evvetor.monsterkingdom.models.OwnedItem;
import com.evvetor.monsterkingdom.network.IGameInterfaceResult;
import com.evvetor.standin.GameServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(GameHostRunner.class)
public class ShopActivityTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	/** A player with this money and mushrooms (and trainer values) starts the game; Home's Shop opens the shop. */
	static ShopActivity openShop(int money, int tokens, Object... trainer) {
		player(money, tokens, trainer);
		Activity home = GameHost.start();
		home.findViewById(R.id.shoptext).performClick();
		ShopActivity shop = GameHost.follow(home);
		// Waiting for the seeded balances and a BUY label means the shop has loaded before the
		// caller acts.
		shows(shop, "energy | " + money + " | " + tokens + " |", "BUY");
		return shop;
	}

	static void player(int money, int tokens, Object... trainer) {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		Map<String, Object> t = GameServer.trainer(GameHost.loginId());
		t.put("money", money);
		t.put("tokens", tokens);
		// Extra values are read as name, value pairs, so ("current_energy", 3) sets current_energy
		// to 3. An odd count throws at trainer[i + 1].
		for (int i = 0; i < trainer.length; i += 2) t.put((String) trainer[i], trainer[i + 1]);
	}

	/** Taps a tab and brings a gallery card to the middle. */
	static void select(ShopActivity shop, int tab, int position) {
		shop.findViewById(tab).performClick();
		// Idling after the tab tap lets the gallery fill before setSelection, and idling again
		// lets the selected card's details draw.
		GameHost.idle();
		((Gallery) shop.findViewById(R.id.itemGallery)).setSelection(position);
		GameHost.idle();
	}

	/** Waits until the screen shows all these texts and returns what it shows. */
	static String shows(Activity a, String... parts) {
		try {
			GameHost.waitFor(() -> Arrays.stream(parts).allMatch(GameHost.texts(a)::contains));
		} catch (AssertionError e) {
			// The assertion is rethrown with the whole screen text as its message, so a timeout
			// shows what was on screen.
			throw new AssertionError(GameHost.texts(a), e);
		}
		return GameHost.texts(a);
	}

	/** Taps a button of the latest popup showing over the screen. */
	static void tapPopup(Activity a, int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Dialogs are scanned newest first, and only those still showing and owned by this
		// activity count, so an older or dismissed popup with the same button id is never tapped.
		for (int i = shown.size() - 1; i >= 0; i--) {
			View button = shown.get(i).isShowing() && shown.get(i).getOwnerActivity() == a ? shown.get(i).findViewById(id) : null;
			if (button != null) {
				button.performClick();
				GameHost.idle();
				return;
			}
		}
		throw new AssertionError("no popup with that button: " + GameHost.texts(a));
	}

	static long requests(String start) {
		return GameServer.requests.stream().filter(r -> r.startsWith(start)).count();
	}

	@Test
	public void buyAndSellAnItemOnTheTutorialsShopStep() throws Exception {
		TutorialTrack tutorial = TutorialTrack.getTrack("main");
		// The main tutorial is put at step 11 before the game starts, and the purchase below must
		// move it to 12.
		tutorial.setStep(RuntimeEnvironment.getApplication(), 11);
		ShopActivity shop = openShop(100, 20);
		select(shop, R.id.textItems, 0);
		shows(shop, "Mana Wood | A piece of enchanted wood. +10 mana. | 50 | Requirement: level | 1 | Inventory: x0 | BUY |");
		shop.findViewById(R.id.textBuy).performClick();
		// Buying the 50-priced item takes money from 100 to 50 and puts one copy in the inventory,
		// which adds SELL.
		shows(shop, "energy | 50 | 20 |", "Inventory: x1 | SELL | BUY |");
		assertEquals(12, tutorial.getStep(shop));
		// a second Mana Wood, and the first goes on the monster: the shop sells the spare
		Object pet = GameServer.rows("pets", "trainer_id", GameServer.trainer(GameHost.loginId()).get("id")).get(0).get("id");
		Bundle on = new Bundle();
		on.putInt("pet_id", (Integer) pet);
		on.putInt("slot", 0);
		boolean[] done = {false};
		// A second copy is bought and equipped through the shop's game interface directly. The
		// equip call is chained inside the buy's success callback, and done becomes true only when
		// the equip succeeds.
		shop.gameInterface.buyItem(1000, new IGameInterfaceResult.Stub() {
			public void success(Bundle data) throws RemoteException {
				shop.gameInterface.equipItem(OwnedItem.findByItemId(1000).get(0).id, on, new IGameInterfaceResult.Stub() {
					public void success(Bundle data) {
						done[0] = true;
					}
				});
			}
		});
		GameHost.waitFor(() -> done[0]);
		select(shop, R.id.textItems, 0);
		// After the second purchase money is 50 minus 50, which is 0. Inventory still reads x1
		// because the other copy is on the pet.
		shows(shop, "energy | 0 | 20 |", "Inventory: x1 | SELL | BUY |");
		shop.findViewById(R.id.textSell).performClick();
		AlertDialog sell = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The sell prompt offers 25, half of the 50 paid.
		assertEquals("Sell Mana Wood for $25?", shadowOf(sell).getMessage());
		sell.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Money goes from 0 to 25, inventory drops to x0, and SELL disappears.
		shows(shop, "energy | 25 | 20 |", "Inventory: x0 | BUY |");
		assertEquals(1, GameServer.rows("owned_items", "pet_id", pet).size()); // the equipped one stays
	}

	@Test
	public void shortfallsSayNotEnoughAndMushroomItemsCannotBeSold() {
		ShopActivity shop = openShop(100, 5);
		select(shop, R.id.textItems, 1);
		shop.findViewById(R.id.textBuy).performClick();
		// With 100 money, BUY on the second item card ends in the not-enough-money dialog.
		shows(shop, "Iron Claw", "[dialog] not enough money!");
		tapPopup(shop, R.id.doneButton);
		select(shop, R.id.textCharms, 0);
		shop.findViewById(R.id.textBuy).performClick();
		// Buying the first charm takes tokens from 5 to 0 and leaves money at 100.
		String bought = shows(shop, "energy | 100 | 0 |", "Ember Charm");
		// A charm card shows no inventory line or SELL, and a successful buy opens no dialog.
		assertFalse(bought, bought.contains("Inventory") || bought.contains("SELL") || bought.contains("[dialog]"));
		shop.findViewById(R.id.textBuy).performClick();
		shows(shop, "[dialog] not enough money!");
		// The buy refused at 0 tokens sent nothing, so only one owned_items POST exists.
		assertEquals(1, requests("POST owned_items"));
	}

	@Test
	public void rewardsTabRechargesEnergyOrOffersMushrooms() {
		ShopActivity shop = openShop(100, 12, "current_energy", 3);
		shows(shop, "3 / 20  energy", "Energy Recharge");
		shop.findViewById(R.id.textBuy).performClick();
		// The recharge takes tokens from 12 to 2 and energy from 3 to the full 20.
		shows(shop, "20 / 20  energy | 100 | 2 |", "[dialog] Your energy is full again!");
		tapPopup(shop, R.id.doneButton);
		select(shop, R.id.textRewards, 1);
		shop.findViewById(R.id.textBuy).performClick();
		shows(shop, "Change Username", "[dialog] You need more mushrooms");
		// This popup button leads to the mushroom shop instead of buying.
		tapPopup(shop, R.id.buttonWithAutohighlight1);
		assertEquals(MushroomshopActivity.class, GameHost.follow(shop).getClass());
		// Only the recharge posted a reward, and the refused username change sent none.
		assertEquals(1, requests("POST rewards"));
	}

	@Test
	public void resetAccountAsksThenStartsOverAtSignup() {
		String loginId = GameHost.loginId();
		ShopActivity shop = openShop(100, 20);
		Object id = GameServer.trainer(loginId).get("id");
		select(shop, R.id.textRewards, 2);
		shop.findViewById(R.id.textBuy).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Are you sure you want to reset your account?"));
		// Cancelling must not reset, and the single DELETE counted below shows that only the
		// confirmed tap deleted the trainer.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shop.findViewById(R.id.textBuy).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Reset returns to the launcher, which then starts signup as it does for a new install.
		Activity launcher = GameHost.follow(shop);
		assertEquals(SignupActivity.class, GameHost.follow(launcher).getClass());
		assertEquals(1, requests("DELETE trainers/" + id));
		// A new login id means the next start is a fresh player.
		assertNotEquals(loginId, GameHost.loginId());
	}
}
