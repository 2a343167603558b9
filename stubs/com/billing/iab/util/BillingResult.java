// Stand-in for the in-app billing helper's result (billing service; answers unpaid). See README.
package com.billing.iab.util;

public class BillingResult {
	private final boolean success;

	public BillingResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
