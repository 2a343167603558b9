// Stand-in for the in-app billing helper (billing service; not rebuilt). It answers unpaid: an
// inventory query succeeds with no SKU details, so no price is known and nothing is owned.
// Only a test's own call to offer may give a SKU a price.
package com.billing.iab.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {
	private static final Map<String, SkuDetails> offered = new HashMap<String, SkuDetails>();

	public static void offer(SkuDetails details) {
		offered.put(details.getSku(), details);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, InventoryListener listener) {
		Inventory inventory = new Inventory();
		if (querySkuDetails) {
			for (String sku : skus) {
				if (offered.containsKey(sku))
					inventory.skuDetails.put(sku, offered.get(sku));
			}
		}
		listener.onQueryInventoryFinished(new BillingResult(true), inventory);
	}

	// There is no store here, so a purchase always fails.
	public BillingResult purchase(String sku) {
		return new BillingResult(false);
	}
}
