/*
 * Routes in-app purchases through Google Play billing when its setup has succeeded, otherwise
 * through Amazon's purchasing service once it has returned a user ID, and reports results to the
 * bound BaseActivity. Both services are started from the constructor and set their availability
 * flags later from asynchronous callbacks. A finished Google purchase is consumed right away, and
 * purchases still left in the inventory are consumed when setup succeeds or when
 * handleOutstandingPurchases is called. A successful consume or Amazon purchase hands the activity
 * a Bundle of receipt fields, and a failure hands it a message to show.
 */
package com.evvetor.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.flurry.android.FlurryAgent;
import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.util.IabHelper;
import com.evvetor.util.IabResult;
import com.evvetor.util.Inventory;
import com.evvetor.util.Purchase;
import com.evvetor.util.ZLog;

public class ZBillingHelper {
	public static final int PURCHASE_REQUEST_CODE = 1;
	private BaseActivity activity;
	/**
	 * Shared instance created lazily by getInstance, so both services are set up only once per
	 * process.
	 */
	private static ZBillingHelper instance;
	private IabHelper iabHelper;
	/**
	 * Both flags start false and are set true only from service callbacks, so purchaseProduct
	 * falls through to the error message until a service has answered.
	 */
	private boolean googleAvailable = false;
	private boolean amazonAvailable = false;
	
	/**
	 * Receives Amazon's asynchronous responses; it reaches the outer activity field, so results go
	 * to whichever activity getInstance bound last.
	 */
	private class ZAmazonPurchasingObserver extends BasePurchasingObserver {

		public ZAmazonPurchasingObserver(Context context) {
			super(context);
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response) {
			super.onPurchaseResponse(response);
			ZLog.e(this, String.format("onPurchaseResponse: %s", response));
			// Only SUCCESSFUL, FAILED and INVALID_SKU are acted on; any other status is ignored,
			// and the activity gets no callback for it.
			switch (response.getPurchaseRequestStatus()) {
			case SUCCESSFUL: {
				Bundle extras = new  Bundle();
				Receipt receipt = response.getReceipt();
				// The success Bundle carries user_id and purchase_token, unlike the Google path,
				// which sends signature and signed_data.
				extras.putString("user_id", response.getUserId());
				extras.putString("purchase_token", receipt.getPurchaseToken());
				activity.boughtProductIdentifier(extras);
				break;
			}
			case FAILED:
				FlurryAgent.logEvent("Error purchasing from Amazon: Failed", true);
				activity.errorBuyingProductIdentifier("Sorry, the purchase was canceled or there was an error processing your purchase. Please try again later.");
				break;
			case INVALID_SKU:
				FlurryAgent.logEvent("Error purchasing from Amazon: Invalud SKU", true);
				activity.errorBuyingProductIdentifier("Sorry, we were unable to find the item you're trying to purchase. Please contact us at support@studio.example for help.");
				break;
			default:
				break;
			}
		}

		@Override
		public void onGetUserIdResponse(GetUserIdResponse request) {
			super.onGetUserIdResponse(request);
			
			// Any user ID response marks Amazon available; its contents are not checked.
			amazonAvailable = true;
			handleOutstandingAmazonPurchases();
		}
	}
	
	/**
	 * Starts Google setup and then Amazon registration; neither is ready when the constructor
	 * returns.
	 */
	public ZBillingHelper(BaseActivity activity) {
		this.activity = activity;
		initializePurchaseServices();
	}

	protected void initializePurchaseServices() {
		initializeGoogleService();
		initializeAmazonService();
	}
	
	protected void initializeGoogleService() {
		iabHelper = new IabHelper(activity, "");
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					googleAvailable = true;
					handleOutstandingGooglePurchases();
				} else {
					ZLog.e(this, String.format("Failed to initialize google play: %s", result.getMessage()));
				}
			}
		});
	}
	
	/**
	 * After this, iabHelper is null, so every Google path is skipped, including purchaseProduct,
	 * which then falls back to Amazon or the error message.
	 */
	public void cleanup() {
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}
	
	public void handleOutstandingPurchases() {
		handleOutstandingGooglePurchases();
		handleOutstandingAmazonPurchases();
	}

	/**
	 * Shared by the purchase flow and the outstanding-purchase sweep, so both report a consumed
	 * purchase to the activity in the same way.
	 */
	IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			ZLog.e(this, String.format("Consume result: %b", result.isSuccess()));
			if (result.isSuccess()) {
				ZLog.e(this, "Notify activity that product was bought");
				Bundle extras = new Bundle();
				extras.putString("signature", purchase.getSignature());
				extras.putString("signed_data", purchase.getOriginalJson());
				activity.boughtProductIdentifier(extras);
			} else {
				activity.errorBuyingProductIdentifier("Sorry, there was an error verifying your purchase from the Google Play store. Please contact us at support@studio.example!");
			}
		}
	};
	
	/**
	 * Returns silently before setup has succeeded or after cleanup; setup calls this again itself
	 * once it succeeds.
	 */
	protected void handleOutstandingGooglePurchases() {
		if (!googleAvailable || iabHelper == null) {
			return;
		}

		iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (result.isSuccess()) {
					// Every owned purchase in the inventory is consumed, and each successful
					// consume calls boughtProductIdentifier separately.
					for (Purchase p : inv.getAllPurchases()) {
						iabHelper.consumeAsync(p, consumeListener);
					}
				} else {
					ZLog.e(this, String.format("Error querying inventory: %s", result.getMessage()));
				}
			}
		});
		
	}
	
	protected void handleOutstandingAmazonPurchases() {
		
	}
	
	
	/**
	 * Must be called from the activity's result handling so that Google's purchase flow can
	 * finish; it is ignored while Google is unavailable.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (googleAvailable && iabHelper != null) {
			iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The observer is registered before the user ID request so that the response has somewhere to
	 * arrive.
	 */
	protected void initializeAmazonService() {
		PurchasingManager.registerObserver(new ZAmazonPurchasingObserver(activity));
		PurchasingManager.initiateGetUserIdRequest();
		
	}
	
	/**
	 * The constructor runs only on the first call; later calls only rebind the activity, so
	 * callbacks go to the most recent caller.
	 */
	public static ZBillingHelper getInstance(BaseActivity activity) {
		if (instance == null) {
			instance = new ZBillingHelper(activity);
		}
		instance.activity = activity;
		return instance;
	}
	
	/**
	 * Google is preferred when it is ready, then Amazon, and otherwise the activity receives an
	 * unsupported-device message.
	 */
	public void purchaseProduct(String productIdentifier) {
		FlurryAgent.logEvent(String.format("purchaseSupport (AMZN: %b,  GOOG: %b)", amazonAvailable, googleAvailable), true);
		ZLog.e(this, String.format("Google available: %b, Amazon available: %b", googleAvailable, amazonAvailable));
		if (googleAvailable && iabHelper != null) {
			ZLog.e(this, String.format("Launch purchase flow with activity: %s", activity));
			// Uses request code 1, the same value as PURCHASE_REQUEST_CODE, so the activity result
			// can be matched and passed to handleActivityResult.
			iabHelper.launchPurchaseFlow(activity, productIdentifier, 1, new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					ZLog.e(this, String.format("purchase finished: %s", result));
					if (result.isFailure()) {
						FlurryAgent.logEvent(String.format("Error purchasing from Google: %s", result.getMessage()), true);
						ZLog.e(this, "Failed during purchase");
						activity.errorBuyingProductIdentifier("Sorry, there was an error purchasing this product from the Google Play store. Please contact us at support@studio.example!");
					} else {
						ZLog.e(this, "Finished purchase, consuming");
						iabHelper.consumeAsync(info, consumeListener);
					}
				}
			});
		} else if (amazonAvailable) {
			PurchasingManager.initiatePurchaseRequest(productIdentifier);
		} else {
			activity.errorBuyingProductIdentifier("Sorry, we don't currently support purchasing mushrooms on your device! Please contact us at support@studio.example for help.");
		}
	}

}
