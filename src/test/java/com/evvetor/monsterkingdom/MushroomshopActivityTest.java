/*
 * Tests mushroom purchases through both billing helpers the shop uses, with test hooks that record
 * a purchase ahead of the buy. openMushroomShop() reaches the shop from Home with 100 money and 5
 * mushrooms, and buy() taps a product row's buy button. The balances shown and the number of POST
 * transactions requests tell whether mushrooms were credited. A purchase recorded before Home
 * starts is credited at start-up.
 */
package com.evvetor.monsterkingdom;

import static com.evvetor.monsterkingdom.ShopActivityTest.requests;
import static com.evvetor.monsterkingdom.ShopActivityTest.shows;
import static com.evvetor.monsterkingdom.ShopActivityTest.tapPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.evvetor.billing.ZBillingHelper;
import com.evvetor.standin.GameServer;
import com.evvetor.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class MushroomshopActivityTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	/** A player with 5 mushrooms goes Home, Shop, Mushrooms. */
	static MushroomshopActivity openMushroomShop() {
		ShopActivity shop = ShopActivityTest.openShop(100, 5);
		shop.findViewById(R.id.textMushrooms).performClick();
		MushroomshopActivity mushrooms = GameHost.follow(shop);
		// Product 0 is the 50-mushroom pouch and product 1 the 300-mushroom crate; buy() uses
		// these positions.
		shows(mushrooms, "| 5 | Pouch of Mushrooms | 50 mushrooms | $0.99 | Crate of Mushrooms | 300 mushrooms | $4.99 |");
		return mushrooms;
	}

	static void buy(MushroomshopActivity shop, int product) {
		((ViewGroup) shop.findViewById(R.id.products)).getChildAt(product).findViewById(R.id.buyButton).performClick();
	}

	@Test
	public void paidGooglePurchaseCreditsItsMushrooms() {
		MushroomshopActivity shop = openMushroomShop();
		// Records a completed purchase, so the next buy of this product returns it with this
		// signed data and signature.
		IabHelper.recordPurchaseForTest("mushrooms_300", "{\"productId\":\"mushrooms_300\"}", "sig");
		buy(shop, 1);
		shows(shop, "| 100 | 305 |", "[dialog] You got 300 mushrooms!");
		// The signed data travels as an escaped JSON string inside the request body, hence the
		// doubled escapes.
		assertTrue(GameServer.requests.stream().anyMatch(r -> r.startsWith("POST transactions") && r.contains("\"signed_data\":\"{\\\"productId\\\":\\\"mushrooms_300\\\"}\"") && r.contains("\"signature\":\"sig\"")));
	}

	@Test
	public void unpaidOrStorelessPurchasesShowAnErrorAndAddNothing() {
		MushroomshopActivity shop = openMushroomShop();
		buy(shop, 0);
		shows(shop, "[dialog] Sorry, there was an error purchasing this product from the Google Play store.");
		tapPopup(shop, R.id.doneButton);
		shop.billingHelper.cleanup(); // no Google Play: Amazon's store
		buy(shop, 0);
		shows(shop, "[dialog] Sorry, the purchase was canceled or there was an error processing your purchase.");
		tapPopup(shop, R.id.doneButton);
		shop.billingHelper = new ZBillingHelper(shop); // neither store has answered yet
		buy(shop, 0);
		// Across all three failures nothing is credited: the balance stays at 5 and no transaction
		// is posted.
		shows(shop, "| 100 | 5 |", "[dialog] Sorry, we don't currently support purchasing mushrooms on your device!");
		assertEquals(0, requests("POST transactions"));
		tapPopup(shop, R.id.doneButton);
		shop.billingHelper.cleanup();
		// With a purchase recorded on the Amazon purchasing manager, the same product now succeeds
		// and 50 is added to the 5.
		PurchasingManager.recordPurchaseForTest("mushrooms_50", "amzn-user", "mushrooms_50");
		buy(shop, 0);
		shows(shop, "| 100 | 55 |", "[dialog] You got 50 mushrooms!");
	}

	@Test
	public void outstandingPurchaseIsCreditedWhenHomeStarts() {
		ShopActivityTest.player(100, 5);
		IabHelper.recordPurchaseForTest("mushrooms_50", "{\"productId\":\"mushrooms_50\"}", "sig");
		Activity home = GameHost.start();
		// The purchase is credited before any shop visit: Home starts at 55 mushrooms.
		shows(home, "| 100 | 55 |", "You got 50 mushrooms!");
		home.findViewById(R.id.trainerMushrooms).performClick();
		shows(GameHost.follow(home), "| 100 | 55 | Pouch of Mushrooms");
		// Exactly one transaction is posted, so reopening the shop does not credit the purchase a
		// second time.
		assertEquals(1, requests("POST transactions"));
	}
}
