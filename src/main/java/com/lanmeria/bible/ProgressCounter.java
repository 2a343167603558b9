/*
 * Holds a plain int that is set with setCount and lowered by one per decrement. Nothing keeps it
 * at or above zero.
 */
package com.lanmeria.bible;

/**
 * Counts the download tasks of a listener that are still running.
 */
public class ProgressCounter {
	int count = 0;

	public ProgressCounter(DownloadProgressListener listener) {
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void decrement() {
		count--;
	}

	public int getCount() {
		return count;
	}
}
