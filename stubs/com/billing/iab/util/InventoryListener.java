// Stand-in for the in-app billing helper's inventory listener (billing service; answers unpaid). See README.
package com.billing.iab.util;

public interface InventoryListener {
	void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
