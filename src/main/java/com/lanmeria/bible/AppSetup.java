/*
 * Two background jobs run on AppHelper's executor and report back on the UI thread. start
 * downloads the product catalogue to products.json in the files folder, then asks the title screen
 * to show product selection. refresh downloads two JSON lists, stores them as preferences, then
 * asks the reader to check its messages. fetch is the helper that reads a whole HTTP response as
 * one UTF-8 string.
 */
package com.lanmeria.bible;

import android.os.AsyncTask;
import android.util.Log;

import com.lanmeria.bible.model.AppHelper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Takes over the title screen when products must be chosen first (start), and refreshes what the
 * reader fetches on resume (refresh).
 */
public class AppSetup {
	public static final String PRODUCTS_URL = "http://cdn.example/products.json";
	public static final String MESSAGES_URL = "http://cdn.example/";

	/**
	 * Fetches the product catalogue into the files folder as products.json, then has the title
	 * screen show the product selection, which answers a missing or empty catalogue with
	 * error_connection.
	 */
	public static void start(final TitleActivity activity) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The download's result is not looked at: showProductSelection runs afterwards
				// whether it succeeded or not.
				VolumeDownloadTask.fetch(PRODUCTS_URL, new File(activity.getFilesDir(), "products.json"));
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				activity.showProductSelection();
			}
		}.executeOnExecutor(AppHelper.getExecutor());
	}

	/**
	 * Fetches the startup messages and their quiet times, the JSON lists messages.json and
	 * nomsgtimes.json at MESSAGES_URL, into the preferences "messages" and "nomsgtimes", then has
	 * the reader check for a message to show. When either fails, both former lists are kept.
	 */
	public static void refresh(final MainActivity activity) {
		new AsyncTask<Void, Void, String[]>() {
			@Override
			protected String[] doInBackground(Void... params) {
				try {
					// The two lists are fetched one after the other. If the first fetch throws,
					// the second is never requested.
					return new String[] {fetch(MESSAGES_URL + "messages.json"), fetch(MESSAGES_URL + "nomsgtimes.json")};
				}
				catch (Exception e) {
					Log.d("BibleApp", "Messages not fetched - " + e);
					// null stands for any failure, so onPostExecute leaves both preferences as
					// they were.
					return null;
				}
			}

			@Override
			protected void onPostExecute(String[] lists) {
				if (lists == null)
					return;
				// Both preferences are written before checkMessages is called, so the check
				// started here sees both new lists.
				AppHelper.setPreference("messages", lists[0]);
				AppHelper.setPreference("nomsgtimes", lists[1]);
				activity.checkMessages();
			}
		}.executeOnExecutor(AppHelper.getExecutor());
	}

	/**
	 * The text the content server answers for url.
	 */
	public static String fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The 8000 ms limit applies only to connecting.
		connection.setConnectTimeout(8000);
		// With the delimiter \A (start of input) the whole stream is one token, so next returns
		// the entire body. An empty body makes next throw NoSuchElementException.
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
