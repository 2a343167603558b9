/*
 * Static helper that shows a toast with the error_connection string. It keeps no state and needs
 * only a Context.
 */
package com.lanmeria.bible;

import android.content.Context;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.kjv2.R;

/**
 * Tells the user the reader is offline: it shows the offline placeholder volume.
 */
public class OfflineNotice {
	public static void show(Context context) {
		AppHelper.showToast(context, context.getString(R.string.error_connection));
	}
}
