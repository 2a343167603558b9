/*
 * Builds a dialog titled with the app name whose only content is a TextView holding the installed
 * package's version name and version code, read from the PackageManager.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.TextView;

import com.lanmeria.kjv2.R;

/**
 * The app's name and build.
 */
public class AboutDialog extends Dialog {
	public AboutDialog(Context context) {
		super(context);
		setTitle(R.string.app_name);

		TextView text = new TextView(context);
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			text.setText("Version " + info.versionName + " (build " + info.versionCode + ")");
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package can't be found, the failure is only logged and the text
			// stays empty, but the dialog is still built and shown.
			Log.d("Lanmeria", "Error reading the package info - " + e.getMessage());
		}
		setContentView(text);
	}
}
