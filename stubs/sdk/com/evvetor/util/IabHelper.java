// Stands in for IabHelper of Google Play In-app Billing v3's TrivialDrive sample (pre-2016 form):
// answers the listeners on the main thread as the store would, but unpaid - setup succeeds, the
// inventory is empty and a purchase flow fails, unless a test's own call recorded the purchase
// first (recordPurchaseForTest). No key is checked; nothing leaves the app.
package com.evvetor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class IabHelper {
	private static final ArrayList<Purchase> recorded = new ArrayList<Purchase>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// the store then holds this paid, not yet consumed purchase of sku
	public static void recordPurchaseForTest(String sku, String originalJson, String signature) {
		recorded.add(new Purchase(sku, originalJson, signature));
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
			}
		});
	}

	public void dispose() {
	}

	// no purchase activity is ever started, so no result is ours
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory(new ArrayList<Purchase>(recorded));
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		Purchase paid = null;
		for (Purchase p : recorded) {
			if (p.sku.equals(sku)) paid = p;
		}
		final Purchase purchase = paid;
		handler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(purchase != null, purchase != null ? "Success" : "Unable to buy item"), purchase);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final boolean owned = recorded.remove(purchase);
		handler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(owned, (owned ? "Successful consume of sku " : "Error consuming sku ") + purchase.sku));
			}
		});
	}
}
