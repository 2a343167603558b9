// Stand-in for the Facebook SDK's AppEventsLogger (sign-in service's app events; not rebuilt). See README.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Context context) {
		Log.d("AppEventsLogger", "activateApp");
	}

	public static void deactivateApp(Context context) {
		Log.d("AppEventsLogger", "deactivateApp");
	}
}
