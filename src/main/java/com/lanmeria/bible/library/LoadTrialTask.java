/*
 * Reveals the trial controls of a ProductDetail when the task finishes: the background step does
 * no work, and onPostExecute, which runs on the UI thread, makes both views visible.
 */
package com.lanmeria.bible.library;

import android.os.AsyncTask;
import android.view.View;

/**
 * Shows the try row. ProductDetail starts this only for a purchasable volume that is not owned,
 * and every such volume can be tried.
 */
public class LoadTrialTask extends AsyncTask<Void, Void, Void> {
	ProductDetail detail;

	public LoadTrialTask(ProductDetail detail) {
		this.detail = detail;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		detail.tryButton.setVisibility(View.VISIBLE);
		detail.trialLabel.setVisibility(View.VISIBLE);
	}
}
