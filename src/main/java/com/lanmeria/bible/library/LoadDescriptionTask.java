/*
 * Fetches a product's description on a background thread and puts it in the detail's description
 * view.
 */
package com.lanmeria.bible.library;

import android.os.AsyncTask;
import android.util.Log;

import com.lanmeria.bible.AppSetup;

import java.io.IOException;

/**
 * Fetches the product's description text from the content server.
 */
public class LoadDescriptionTask extends AsyncTask<Void, Void, String> {
	ProductDetail detail;

	public LoadDescriptionTask(ProductDetail detail) {
		this.detail = detail;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// The URL is built from the product id, so detail.product must be set before execute.
			return AppSetup.fetch("http://cdn.example/descriptions/" + detail.product.id + ".txt");
		} catch (IOException e) {
			Log.d("Lanmeria", "Error loading description - " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(String text) {
		// Nothing changes when the fetch failed or the detail has no description view.
		if (text != null && detail.description != null)
			detail.description.setText(text);
	}
}
