// Stand-in for the in-app billing helper's SKU details (billing service; answers unpaid). See README.
package com.billing.iab.util;

public class SkuDetails {
	private final String sku;
	private final String price;

	public SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
