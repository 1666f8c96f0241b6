// Stands in for Amazon In-App Purchasing v1's PurchasingManager: answers the registered observer on
// the main thread as the store would, but unpaid - every purchase FAILS unless a test's own call
// recorded it first (recordPurchaseForTest). Nothing leaves the app.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public final class PurchasingManager {
	private static BasePurchasingObserver observer;
	private static final HashMap<String, PurchaseResponse> recorded = new HashMap<String, PurchaseResponse>();

	public static void recordPurchaseForTest(String sku, String userId, String purchaseToken) {
		recorded.put(sku, new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, userId, new Receipt(purchaseToken)));
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static void initiateGetUserIdRequest() {
		final BasePurchasingObserver o = observer;
		post(new Runnable() {
			public void run() {
				o.onGetUserIdResponse(new GetUserIdResponse());
			}
		});
	}

	public static void initiatePurchaseRequest(String sku) {
		final BasePurchasingObserver o = observer;
		final PurchaseResponse paid = recorded.remove(sku);
		post(new Runnable() {
			public void run() {
				o.onPurchaseResponse(paid != null ? paid : new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null, null));
			}
		});
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
