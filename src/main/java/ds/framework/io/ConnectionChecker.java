package ds.framework.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a usable network connection and reports its changes.
 */
public class ConnectionChecker {
	private final Context mContext;
	private volatile boolean mOnlyWifi;
	private BroadcastReceiver mReceiver;

	public ConnectionChecker(Context context) {
		// The application context keeps the receiver and system service from holding an activity;
		// without one, the given context is used.
		Context app = context.getApplicationContext();
		mContext = app != null ? app : context;
	}

	/**
	 * With only Wi-Fi set, other networks do not count as a connection.
	 */
	public void onlyWifi(boolean onlyWifi) {
		mOnlyWifi = onlyWifi;
	}

	public boolean check() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) return false;
		// Any connected network counts unless onlyWifi is set.
		return !mOnlyWifi || info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Reports the current state to the listener now and again on every connectivity change, on
	 * the UI thread. A listener registered before is replaced.
	 */
	public void registerReceiver(final ConnectionChangedListener listener) {
		// At most one receiver is held, so the earlier listener stops hearing changes.
		unregisterReceiver();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				listener.onConnectionChanged(check());
			}
		};
		mReceiver = receiver;
		mContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The receiver may also fire right after registering, so the listener can get the same
		// state twice.
		listener.onConnectionChanged(check());
	}

	public void unregisterReceiver() {
		BroadcastReceiver receiver = mReceiver;
		// Cleared first, so a second call does nothing.
		mReceiver = null;
		if (receiver != null) {
			try {
				mContext.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// not registered any more
			}
		}
	}

	public interface ConnectionChangedListener {
		void onConnectionChanged(boolean connected);
	}
}
