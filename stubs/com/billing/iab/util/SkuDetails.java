// Stand-in for the in-app billing helper's SKU details (billing service; answers unpaid). See README.
package com.billing.iab.util;

public interface SkuDetails {
	String getPrice();
}
