// Stand-in for the in-app billing helper (no package registry serves it), written from this app's
// callers only. Answers: a purchased product, known by its sku.
package com.android.vending.billing.utilities;

public class Purchase {
	private final String iSku;

	public Purchase(String sku) {
		iSku = sku;
	}

	public String getSku() {
		return iSku;
	}

	@Override
	public String toString() {
		return "Purchase: " + iSku;
	}
}
