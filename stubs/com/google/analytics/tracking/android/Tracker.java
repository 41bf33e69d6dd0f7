/*
 * Stand-in for the Google Analytics SDK v2 tracker: the service is gone, so a page view goes
 * nowhere.
 */
package com.google.analytics.tracking.android;

public class Tracker {
	Tracker(String trackingId) {
	}

	public void sendView(String page) {
	}
}
