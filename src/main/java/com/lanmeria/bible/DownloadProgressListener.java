/*
 * Callbacks for volume downloads: progress for each task by taskID, and a DownloadResult when one
 * ends.
 */
package com.lanmeria.bible;

/**
 * Told by each VolumeDownloadTask, on the UI thread, how far its volume is (0..100) and how it
 * ended.
 */
public interface DownloadProgressListener {
	void onDownloadProgress(int progress, int taskID);

	void onDownloadFinished(DownloadResult result);
}
