/*
 * Lets an implementer hand its Mobile Analytics manager to callers.
 */
package com.lanmeria.bible;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

public interface AnalyticsProvider {
	MobileAnalyticsManager getAnalyticsManager();
}
