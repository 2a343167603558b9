// Stand-in for Amazon's in-app purchasing service (billing service; not rebuilt). It answers
// unpaid: product data requests are logged and never answered, so no price is shown.
package com.amazon.device.iap;

import android.util.Log;

import java.util.Set;

public class PurchasingService {
	public static void getProductData(Set<String> skus) {
		Log.d("PurchasingService", "no store here: product data not available for " + skus);
	}
}
