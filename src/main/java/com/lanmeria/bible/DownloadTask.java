/*
 * AsyncTask that a DownloadService runs for one volume. onPreExecute records the download in the
 * user database. doInBackground fetches <id>.jet from VOLUME_URL into the storage folder.
 * onPostExecute removes the record, reloads the volumes on success, and stops the service for
 * startId.
 */
package com.lanmeria.bible;

import android.content.Intent;
import android.os.AsyncTask;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.VolumeManager;

import java.io.File;

/**
 * Downloads one volume from the content server into "<storagePath><id>.jet" in the background,
 * then stops the service for its own start request. While it runs, its row sits in the user
 * database's downloads table, so a download cut off is started again at the next launch. A volume
 * that arrives is told to the open reader (extra "volume").
 */
public class DownloadTask extends AsyncTask<Void, Void, Boolean> {
	DownloadService service;
	int volumeId;
	String title;
	int startId;

	public DownloadTask(DownloadService service, int volumeId, String title, int startId) {
		this.service = service;
		this.volumeId = volumeId;
		this.title = title;
		this.startId = startId;
	}

	@Override
	protected void onPreExecute() {
		// The row is inserted on the UI thread before the background fetch starts. Its dest is the
		// same file doInBackground writes, for example 12.jet for volume 12.
		AppHelper.getUserDatabase().execSQL("insert into downloads (id, title, starttime, dest) values (?, ?, ?, ?)",
				new Object[] { volumeId, title, System.currentTimeMillis(), new File(AppHelper.getStorageDir(), volumeId + ".jet").getPath() });
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return VolumeDownloadTask.fetch(VolumeDownloadTask.VOLUME_URL + volumeId + ".jet", new File(AppHelper.getStorageDir(), volumeId + ".jet"));
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The row is deleted whether or not the fetch succeeded.
		AppHelper.getUserDatabase().execSQL("delete from downloads where id = ?", new Object[] { volumeId });
		if (success) {
			VolumeManager.loadVolumes();
			// The reader is started only when its static instance is set. Starting an activity
			// from a Service context needs FLAG_ACTIVITY_NEW_TASK.
			if (MainActivity.instance != null)
				service.startActivity(new Intent(service, MainActivity.class).putExtra("volume", volumeId)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		// stopSelf(startId) stops the service only if startId is its latest start request, so a
		// later download request keeps the service running.
		service.stopSelf(startId);
	}
}
