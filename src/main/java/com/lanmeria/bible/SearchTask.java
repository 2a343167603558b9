package com.lanmeria.bible;

import android.os.AsyncTask;

/**
 * Searches the search pane's volume for the given text in its scope. The search itself comes
 * with the search issue; searchInProgress is true while the task runs.
 */
public class SearchTask extends AsyncTask<String, Void, Void> {
	Search search;

	public SearchTask(Search search) {
		this.search = search;
	}

	@Override
	protected void onPreExecute() {
		search.searchInProgress = true;
	}

	@Override
	protected Void doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		search.searchInProgress = false;
	}
}
