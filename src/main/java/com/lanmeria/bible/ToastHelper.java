/*
 * Shows a long toast from any thread by posting it to the main looper.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastHelper {
	/**
	 * Callers include the page's JavaScript bridge thread, so the toast is posted to the UI thread.
	 */
	public static void show(final Context context, final String text) {
		// The handler is bound to the main looper, so the toast is always made on the UI thread
		// whatever thread calls show.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
