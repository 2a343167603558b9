package com.lanmeria.bible;

import android.content.Context;

/**
 * Takes over the title screen when products must be chosen first (start), and refreshes what the
 * reader fetches on resume (refresh). Both are finished with the products and messages issues.
 */
public class AppSetup {
	public static void start(TitleActivity activity) {
	}

	public static void refresh(Context context) {
	}
}
