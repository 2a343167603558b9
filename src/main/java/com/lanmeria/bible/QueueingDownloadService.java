package com.lanmeria.bible;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedList;

public class QueueingDownloadService extends Service {

	//queue keeps track of in-progress and future downloads, each element is url + "===" + path
	LinkedList<String> queue = new LinkedList<String>();

	Thread worker = null;
	int startId;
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
						queue.remove(job);
					}
					queue.addLast(job);
					
					if (worker == null || !worker.isAlive()) {
						worker = new Thread(new QueueingDownloadService$1(this));
		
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
}
