package com.lanmeria.bible;

import android.os.AsyncTask;
import android.util.Log;

import com.lanmeria.bible.model.AppHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one volume from the content server into "<storagePath><id>.jet" in the background,
 * then stops the service for its own start request.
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
	protected Boolean doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(VolumeDownloadTask.VOLUME_URL + volumeId + ".jet").openConnection();
			connection.setConnectTimeout(8000);
			return VolumeDownloadTask.save(connection.getInputStream(), connection.getContentLength(),
					new File(AppHelper.getStorageDir(), volumeId + ".jet"), null);
		}
		catch (Exception e) {
			Log.d("BibleApp", "Download of " + title + " failed - " + e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		service.stopSelf(startId);
	}
}
