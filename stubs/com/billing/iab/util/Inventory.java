// Stand-in for the in-app billing helper's inventory (billing service; answers unpaid). See README.
package com.billing.iab.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}
