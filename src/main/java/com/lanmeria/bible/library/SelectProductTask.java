/*
 * Makes a chosen volume current and restarts the title screen with it. doInBackground stores the
 * choice on a worker thread, and onPostExecute then runs on the UI thread, where the next activity
 * is started.
 */
package com.lanmeria.bible.library;

import android.content.Intent;
import android.os.AsyncTask;

import com.lanmeria.bible.TitleActivity;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Volume;

/**
 * Records the chosen volume as the selected one, then starts the title screen again with it in
 * the extras "names" and "ids", which downloads it and goes on to the reader.
 */
public class SelectProductTask extends AsyncTask<Void, Void, Void> {
	SelectProduct chooser;
	Volume volume;

	public SelectProductTask(SelectProduct chooser, Volume volume) {
		this.chooser = chooser;
		this.volume = volume;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The "volume" preference is what AppHelper.getCurrentVolumeId and getCurrentReference
		// read back after a restart.
		AppHelper.setIntPref("volume", volume.id);
		AppHelper.setBoolPref("selected_volume", true);
		AppHelper.setSelectedVolume(volume);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The chooser's context must be a TitleActivity, or the cast throws; finish() takes the
		// old title screen off the back stack so Back does not return to it.
		TitleActivity activity = (TitleActivity)chooser.getContext();
		Intent intent = new Intent(activity, TitleActivity.class);
		intent.putExtra("names", new String[] { volume.title });
		intent.putExtra("ids", new int[] { volume.id });
		activity.startActivity(intent);
		activity.finish();
	}
}
