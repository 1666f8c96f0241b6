// Stands in for Purchase of Google Play In-app Billing v3's TrivialDrive sample (see IabHelper).
package com.evvetor.util;

public class Purchase {
	final String sku;
	private final String originalJson;
	private final String signature;

	Purchase(String sku, String originalJson, String signature) {
		this.sku = sku;
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getSignature() {
		return signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}
}
