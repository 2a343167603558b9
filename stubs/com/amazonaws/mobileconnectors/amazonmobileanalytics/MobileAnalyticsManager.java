// Stand-in for Amazon Mobile Analytics (analytics service; not rebuilt): events are kept in
// memory and logged, and nothing is sent anywhere.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MobileAnalyticsManager {
	private final List<String> events = new ArrayList<String>();

	public void recordEvent(String event) {
		Log.d("MobileAnalytics", event);
		events.add(event);
	}

	// The real client sends the recorded events to the service here.
	public void submitEvents() {
		Log.d("MobileAnalytics", "submit " + events.size() + " events");
	}
}
