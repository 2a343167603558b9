package com.lanmeria.bible.library;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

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
			InputStream in = new URL("http://cdn.example/descriptions/" + detail.product.id + ".txt").openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.d("Lanmeria", "Error loading description - " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(String text) {
		if (text != null && detail.description != null)
			detail.description.setText(text);
	}
}
