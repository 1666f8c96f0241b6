// Stands in for Inventory of Google Play In-app Billing v3's TrivialDrive sample (see IabHelper).
package com.evvetor.util;

import java.util.List;

public class Inventory {
	private final List<Purchase> purchases;

	Inventory(List<Purchase> purchases) {
		this.purchases = purchases;
	}

	public List<Purchase> getAllPurchases() {
		return purchases;
	}
}
