/*
 * Stand-in for the Google Analytics SDK v2, which can't be had and whose service is gone.
 * Only what GATracker calls; it sends nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
