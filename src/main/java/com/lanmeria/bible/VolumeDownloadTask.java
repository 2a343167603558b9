/*
 * Installs volume files on a background thread, reporting percent progress and the final result to
 * a listener on the UI thread. doInBackground chooses the source and hands the stream to save.
 * fetch reuses save for other server files with no progress. save writes to a temporary file and
 * renames it only after the whole stream is read.
 */
package com.lanmeria.bible;

import android.os.AsyncTask;
import android.util.Log;

import com.lanmeria.bible.model.AppHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Installs one volume as "<storagePath><id>.jet". Params are the id and the title. A bare id is
 * copied from the bundled asset "<id>.jet"; an id with a leading "-" (TitleActivity gives intent
 * ids that form) is downloaded from the content server.
 */
public class VolumeDownloadTask<T extends DownloadProgressListener> extends AsyncTask<String, Integer, DownloadResult> {
	public static final String VOLUME_URL = "http://cdn.example/volumes/";

	/**
	 * The listener gets progress and the finished result on the UI thread.
	 */
	T listener;
	/**
	 * taskID comes back with each progress report, so one listener can tell several tasks apart.
	 */
	int taskID;

	public VolumeDownloadTask(T listener, int taskID) {
		this.listener = listener;
		this.taskID = taskID;
	}

	@Override
	protected DownloadResult doInBackground(String... params) {
		// params[0] is the id and params[1] the title, in that order.
		String id = params[0];
		DownloadResult result = new DownloadResult();
		// The title is copied before any I/O, so failed results still carry it.
		result.title = params[1];

		try {
			InputStream in;
			long length;
			if (id.startsWith("-")) {
				// The "-" only selects the source. The server file and the saved file both use the
				// id without it.
				id = id.substring(1);
				HttpURLConnection connection = (HttpURLConnection) new URL(VOLUME_URL + id + ".jet").openConnection();
				// Connecting gives up after 8000 ms, which ends in the catch below.
				connection.setConnectTimeout(8000);
				in = connection.getInputStream();
				// This is -1 when the server sends no length, and then save publishes no progress.
				length = connection.getContentLength();
			}
			else {
				in = AppHelper.getContext().getAssets().open(id + ".jet");
				length = in.available();
			}
			// Both sources end in the same storage file, so a downloaded volume and a bundled one
			// are stored alike.
			result.success = save(in, length, new File(AppHelper.getStorageDir(), id + ".jet"), this);
		}
		catch (Exception e) {
			Log.d("BibleApp", "Volume " + id + " not installed - " + e);
			result.errorReport = "Volume " + id + ": " + e;
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		listener.onDownloadProgress(progress[0], taskID);
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		listener.onDownloadFinished(result);
	}

	/**
	 * Copies a file of the content server to file; false when it can't be had.
	 */
	public static boolean fetch(String url, File file) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(8000);
			// Passing a null task means save publishes no progress.
			return save(connection.getInputStream(), connection.getContentLength(), file, null);
		}
		catch (IOException e) {
			Log.d("Lanmeria", "Not fetched: " + url + " - " + e);
			return false;
		}
	}

	/**
	 * Writes the stream to "<file>-temp" and renames it to file once complete, so a broken copy
	 * never passes for an installed volume. Progress goes to task when there is one and the
	 * length is known.
	 */
	public static boolean save(InputStream in, long length, File file, VolumeDownloadTask<?> task) throws IOException {
		// The temp file sits beside the target and takes its name plus "-temp".
		File temp = new File(file.getPath() + "-temp");
		FileOutputStream out = new FileOutputStream(temp);
		byte buffer[] = new byte[0x19000];
		long done = 0;
		int bytesRead;
		while ((bytesRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, bytesRead);
			done += bytesRead;
			// Progress is the percent of bytes written. For example, 51200 of 204800 bytes gives
			// 25. The count is a long, so done * 100 stays in range for large files.
			if (task != null && length > 0)
				task.publishProgress((int)(done * 100 / length));
		}
		// The streams are closed before the rename, so the file is complete when it takes the
		// final name.
		out.close();
		in.close();

		// A failed rename returns false, and the leftover temp file is removed either way.
		boolean saved = temp.renameTo(file);
		if (temp.exists())
			temp.delete();
		return saved;
	}
}
