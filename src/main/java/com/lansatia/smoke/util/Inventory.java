package com.lansatia.smoke.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The purchases that the user owns, each verified against the app's public key. */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		// Keyed by SKU. A second purchase of the same SKU replaces the first but keeps its
		// original position.
		mPurchases.put(purchase.getSku(), purchase);
	}

	public List<String> getAllOwnedSkus() {
		// A copy, in insertion order.
		return new ArrayList<String>(mPurchases.keySet());
	}
}
