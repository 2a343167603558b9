/*
 * Downloads queued URL-to-file jobs one at a time on a single background thread, always taking the
 * newest job first. onStartCommand adds, moves or removes "url===path" strings under queueLock and
 * starts a worker when none is alive. The worker streams each job into a "-temp" file, renames it
 * to the target path when done, then drops the job. When the queue is empty the worker clears
 * itself and calls stopSelf with the last start id, all decided under the lock.
 */
package com.lanmeria.bible;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

public class QueueingDownloadService extends Service {

	//queue keeps track of in-progress and future downloads, each element is url + "===" + path
	LinkedList<String> queue = new LinkedList<String>();

	Thread worker = null;
	/**
	 * Latest start id; stopSelf(startId) in the worker only stops the service if no newer start
	 * has arrived since.
	 */
	int startId;
	/**
	 * Guards queue, worker and startId, which the main thread and the worker both touch.
	 */
	final Object queueLock = new Object();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (queueLock) {
			this.startId = startId;
		}

		//get download url from extras
		Bundle b = intent.getExtras();
		if (b != null) {

			//put download info into queue
			String job = b.getString("url") + "===" + b.getString("path");
			boolean remove = b.getBoolean("remove");

			if (remove) {

				//cancel this download if this is a remove request
				synchronized (queueLock) {
					queue.remove(job);
				}
			} else {

				//add this job to the end of the queue, moving it there if it's already queued
				synchronized (queueLock) {
					if (queue.contains(job)) {
						// Moving a re-requested job to the end gives it priority, since the worker
						// takes from the end.
						queue.remove(job);
					}
					queue.addLast(job);
					
					// The worker sets worker to null under this same lock, so a new job is either
					// seen by it or gets a new thread.
					if (worker == null || !worker.isAlive()) {
						worker = new Thread(new DownloadWorker(this));
		
						//start working
						worker.start();
					}
				}
			}
		}

		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	static class DownloadWorker implements Runnable {

		final QueueingDownloadService service;

		DownloadWorker(QueueingDownloadService queueingDownloadService) {
			service = queueingDownloadService;
		}

		@Override
		public void run() {
			int startId;
			do {
				String job;
				// The queue is read, and the worker ends, inside the lock, so a job queued after the
				// queue was found empty starts a new worker, and a start since keeps the service.
				synchronized(service.queueLock) {
					if (service.queue.size() <= 0) {
						service.worker = null;
						startId = service.startId;
						break;
					}
					// The job stays queued while it downloads, so a repeat request only moves it.
					// A remove request for the running job does not stop the transfer.
					job = service.queue.getLast();
				}
				String info[] = job.split("===");
				//download to a -temp path first
				File file = new File(info[1] + "-temp");
				try {
					// 0x19000 is 102400 bytes, also used as the output buffer size.
					byte buffer[] = new byte[0x19000];
					HttpURLConnection urlConnection = (HttpURLConnection)(new URL(info[0])).openConnection();
					urlConnection.setConnectTimeout(8000);
					// Asks for an unencoded body. If the server still says gzip, the check below
					// wraps the stream.
					urlConnection.setRequestProperty("Accept-Encoding", "identity");
					InputStream inputStream = urlConnection.getInputStream();
					FileOutputStream fileOutputStream = new FileOutputStream(file, false);
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);
					String encoding = urlConnection.getHeaderField("Content-Encoding");
					if(encoding != null && encoding.indexOf("gzip") != -1) {
						inputStream = new GZIPInputStream(inputStream);
					}
					do {
						int bytesRead = inputStream.read(buffer, 0, buffer.length);
						if(bytesRead == -1)
							break;
						bufferedOutputStream.write(buffer, 0, bytesRead);
					} while(true);
					inputStream.close();
					urlConnection.disconnect();
					bufferedOutputStream.close();
					fileOutputStream.close();
					// The target path only appears after the whole body is written.
					file.renameTo(new File(info[1]));
				}
				catch(MalformedURLException e) {
					Log.d("Lanmeria", "NetworkImageView - badly formed URL - " + info[0]);
				}
				catch(IOException e) {
					Log.d("Lanmeria", "NetworkImageView - IO Exception with - " + info[0] + ", " + info[1]);
				}
				//delete the temp file if it was not renamed
				if(file.exists())
					file.delete();
				synchronized(service.queueLock) {
					// Dropped on success or failure alike; nothing is retried.
					service.queue.remove(job);
				}
			} while(true);
			// Called outside the lock with the id read when the queue was found empty.
			service.stopSelf(startId);
		}
	}
	
}
