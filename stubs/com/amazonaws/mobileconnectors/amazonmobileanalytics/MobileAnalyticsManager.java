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

	public List<String> getEvents() {
		return events;
	}
}
