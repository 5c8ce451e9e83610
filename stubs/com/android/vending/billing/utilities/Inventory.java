// Stand-in for the in-app billing helper (no package registry serves it), written from this app's
// callers only. Answers: whether a product was purchased, from the purchases it was built with.
package com.android.vending.billing.utilities;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String,Purchase> iPurchases;

	/**
	 * Keeps a copy of the purchases, keyed by sku.
	 */
	public Inventory(Map<String,Purchase> purchases) {
		iPurchases = new HashMap<String,Purchase>(purchases);
	}

	public boolean hasPurchase(String sku) {
		return iPurchases.containsKey(sku);
	}
}
