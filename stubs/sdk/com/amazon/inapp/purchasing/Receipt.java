// Stands in for Amazon In-App Purchasing v1's Receipt.
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String purchaseToken;

	Receipt(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
