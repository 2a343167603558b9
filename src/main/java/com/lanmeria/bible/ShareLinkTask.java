/*
 * Builds the short link on a background thread with activity.buildShortLink, then calls
 * activity.postToFeed with the result on the UI thread.
 */
package com.lanmeria.bible;

import android.os.AsyncTask;

/**
 * Shortens the verse link off the UI thread, then posts with it.
 */
public class ShareLinkTask extends AsyncTask<Void, Void, String> {
	/**
	 * Both fields are set once by the constructor and read in the two task stages.
	 */
	FBActivity activity;
	String verseLink;

	public ShareLinkTask(FBActivity activity, String verseLink) {
		this.activity = activity;
		this.verseLink = verseLink;
	}

	@Override
	protected String doInBackground(Void... params) {
		return activity.buildShortLink(verseLink);
	}

	@Override
	protected void onPostExecute(String shortLink) {
		activity.postToFeed(shortLink);
	}
}
