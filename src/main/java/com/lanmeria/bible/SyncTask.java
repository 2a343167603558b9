package com.lanmeria.bible;

import android.os.AsyncTask;

import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.settings.SettingsActivity;

/**
 * Syncs in the background for the reader (its streaming branding volume, then the startup
 * messages) or for the settings screen's "sync now" (then the screen is rebuilt). The exchange
 * with the server comes with the account and sync issue.
 */
public class SyncTask extends AsyncTask<Void, Void, Void> {
	MainActivity mainActivity = null;
	Volume volume = null;
	SettingsActivity settingsActivity = null;

	public SyncTask(MainActivity activity, Volume volume) {
		mainActivity = activity;
		this.volume = volume;
	}

	public SyncTask(SettingsActivity activity) {
		settingsActivity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mainActivity != null)
			mainActivity.showStartupMessages();
		else
			settingsActivity.reloadPreferences();
	}
}
