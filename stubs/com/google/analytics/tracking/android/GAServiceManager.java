/*
 * Stand-in for the Google Analytics SDK v2 dispatcher: there is no service to dispatch to.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager sInstance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return sInstance;
	}

	public void dispatch() {
	}
}
