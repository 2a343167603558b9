package com.lanmeria.bible;

import android.content.Context;
import android.content.Intent;

public class ShareHelper {
	/**
	 * The menu of actions for the verses selected on a chapter page; it comes with the verse
	 * actions issue.
	 */
	public static void showShareMenu(Context context, StudyModeChapter page) {
	}

	public static void share(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, "Share"));
	}
}
