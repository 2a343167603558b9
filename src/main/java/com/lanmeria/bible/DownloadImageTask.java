/*
 * Fetches url into file off the UI thread. On success the LinkView handles href again; on failure
 * nothing further happens and no message is shown.
 */
package com.lanmeria.bible;

import android.os.AsyncTask;

import java.io.File;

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
		return VolumeDownloadTask.fetch(url, file);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success)
			view.handleLinkUrl(href);
	}
}
