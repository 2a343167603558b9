package com.lanmeria.bible;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a picture a LinkView link names into its file, then handles the link again so the
 * picture opens.
 */
public class DownloadImageTask extends AsyncTask<Void, Void, Boolean> {
	LinkView view;
	String href;
	String url;
	File file;

	public DownloadImageTask(LinkView view, String href, String url, File file) {
		this.view = view;
		this.href = href;
		this.url = url;
		this.file = file;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(8000);
			return VolumeDownloadTask.save(connection.getInputStream(), connection.getContentLength(), file, null);
		}
		catch (Exception e) {
			Log.d("Lanmeria", "Unable to download " + url + " - " + e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success)
			view.handleLinkUrl(href);
	}
}
