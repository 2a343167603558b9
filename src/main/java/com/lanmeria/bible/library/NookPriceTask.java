/*
 * Passes a price from the background step to ProductDetail.updatePrice on the UI thread, keyed by
 * the product's id; doInBackground answers null, so the null check skips the update.
 */
package com.lanmeria.bible.library;

import android.os.AsyncTask;

/**
 * Asks the Nook store for the product's price. The store is gone, so like the other store
 * stand-ins it answers no price and the buy label stays.
 */
public class NookPriceTask extends AsyncTask<Void, Void, String> {
	ProductDetail detail;

	public NookPriceTask(ProductDetail detail) {
		this.detail = detail;
	}

	@Override
	protected String doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(String price) {
		if (price != null)
			detail.updatePrice(detail.product.id, price);
	}
}
