/*
 * Runs SyncManager.syncNow off the UI thread, then refreshes whichever screen started it.
 */
package com.lanmeria.bible;

import android.os.AsyncTask;

import com.lanmeria.bible.model.SyncManager;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.settings.SettingsActivity;

/**
 * Syncs the account in the background for the reader (when its branding volume streams, then
 * the startup messages are shown) or for the settings screen's "sync now" (then the screen is
 * rebuilt with the time of the last sync).
 */
public class SyncTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Each constructor sets exactly one of these two fields. That field is what onPostExecute uses
	 * to tell the callers apart.
	 */
	MainActivity mainActivity = null;
	SettingsActivity settingsActivity = null;

	public SyncTask(MainActivity activity, Volume volume) {
		mainActivity = activity;
	}

	public SyncTask(SettingsActivity activity) {
		settingsActivity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The sync call blocks, so it only runs here on the background thread.
		SyncManager.syncNow();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Since mainActivity is null only when the settings constructor was used, the else branch
		// always has a settingsActivity.
		if (mainActivity != null)
			mainActivity.showStartupMessages();
		else
			settingsActivity.reloadPreferences();
	}
}
