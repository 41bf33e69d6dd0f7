package mivevel.ds.mobessence;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * GATracker tracks application activity using Google's analytics service.
 * 
 */
public class GATracker {
	
	/**
	 * Tracker reference
	 * 
	 */
	static Tracker mTracker = null;
	
	/**
	 * Flag whether the tracker process should happen
	 * 
	 */
	static boolean started = true;
	
	/**
	 * Invoke tracking for a specific page
	 * 
	 * Creates a Tracker for the given analytics id if mTracker == null,
	 * then sends the page view on a background thread.
	 * 
	 * @param context
	 * @param page
	 * @param analyticsId
	 */
	public static void track(final Context context, final String page, final String analyticsId) {

		if (started) {
			// Each call starts a new thread, so page views are sent in the background and never
			// block the caller; the started flag is only checked at call time.
			new Thread() {
				@Override
				public void run() {

					// The tracker is created once, for the first analyticsId seen; later calls
					// with a different id still use that first tracker.
					// Threads of page views close together create it only once.
					synchronized (GATracker.class) {
						if (mTracker == null) {
							mTracker = GoogleAnalytics.getInstance(context).getTracker(analyticsId);
						}
					}
					
					// Any failure while sending or dispatching is only printed, so tracking errors
					// never reach the caller.
					try {
						mTracker.sendView(page);
						GAServiceManager.getInstance().dispatch();
					    Log.w("GA tracker", "tracking page: " + page);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			
		}
	}
	
	public static void setStarted(boolean on) {
		started = on;
	}
}
