// Stand-in for the in-app billing helper (billing service; not rebuilt). It answers unpaid: an
// inventory query succeeds with no SKU details, so no price is known and nothing is owned.
package com.billing.iab.util;

import java.util.List;

public class BillingHelper {
	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, InventoryListener listener) {
		listener.onQueryInventoryFinished(new BillingResult(true), new Inventory());
	}

	// There is no store here, so a purchase always fails.
	public BillingResult purchase(String sku) {
		return new BillingResult(false);
	}
}
