// Stand-in for the in-app billing helper's inventory (billing service; answers unpaid). See README.
package com.billing.iab.util;

public class Inventory {
	// There is no store here, so no SKU has details.
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
