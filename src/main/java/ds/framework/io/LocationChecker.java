package ds.framework.io;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import ds.framework.Global;

import java.util.List;

/**
 * Follows the device location through the enabled providers of the LocationManager.
 * A new fix replaces the held one unless it is less accurate by more than the accuracy multiplier
 * (and the held one is not stale); fixes within the minimum accuracy (metres) count as the
 * location and are passed to the listener.
 */
public class LocationChecker {
	private final LocationManager mLocationManager;
	/**
	 * Radius in metres. Fixes with a larger radius can still become the held fix but are not
	 * reported.
	 */
	private int mMinAccuracy = 200;
	/**
	 * With 1, a newer fix must be at least as accurate. With 2, a held fix of 50 m is replaced by
	 * one of 100 m but not by one of 101 m, unless the held one is stale.
	 */
	private int mMinAccuracyMultiplier = 1;
	private Location mLocation;
	private OnLocationChangedListener mListener;
	private boolean mStarted;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// accept runs first, so an inaccurate fix can become the held one without being
			// reported.
			if (accept(location) && isAccurate(location)) {
				OnLocationChangedListener listener = mListener;
				if (listener != null) listener.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationChecker(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setMinAccuracy(int metres) {
		mMinAccuracy = metres;
	}

	public void setMinAccuracyMultiplier(int multiplier) {
		mMinAccuracyMultiplier = multiplier;
	}

	public void setOnLocationChangedListener(OnLocationChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Asks every enabled provider for updates (at the settings' location update frequency),
	 * delivered on the UI thread.
	 */
	public synchronized void start() {
		if (mStarted || mLocationManager == null) return;
		// Milliseconds between updates, 20000 without settings.
		long frequency = Global.settings != null ? Global.settings.locationUpdateFrequency : 20000;
		for (String provider : mLocationManager.getProviders(true)) {
			// the passive provider repeats the fixes of the others
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
			try {
				// Minimum distance 0, so updates come by time only; callbacks run on the main
				// looper.
				mLocationManager.requestLocationUpdates(provider, frequency, 0, mLocationListener, Looper.getMainLooper());
				// Set only when some provider took the request, so a start that got none can be
				// tried again.
				mStarted = true;
			} catch (RuntimeException e) {
				// a provider this app has no permission for
			}
			// Seeds the held fix from the last known one without calling the listener.
			accept(lastKnown(provider));
		}
	}

	public synchronized void stop() {
		if (!mStarted) return;
		mStarted = false;
		// mLocationManager is not null here, since mStarted is only set when it exists.
		mLocationManager.removeUpdates(mLocationListener);
	}

	/**
	 * The location if one within the minimum accuracy is known, else null.
	 */
	public Location getLocation() {
		Location location = getLocationForced();
		return location != null && isAccurate(location) ? location : null;
	}

	/**
	 * The best location known, however inaccurate or old; null when there is none.
	 */
	public Location getLocationForced() {
		if (mLocationManager != null) {
			for (String provider : mLocationManager.getProviders(true)) {
				accept(lastKnown(provider));
			}
		}
		// Locked because accept(), which writes mLocation, runs under this lock on the UI thread
		// too.
		synchronized (this) {
			return mLocation;
		}
	}

	private Location lastKnown(String provider) {
		try {
			return mLocationManager.getLastKnownLocation(provider);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private boolean isAccurate(Location location) {
		return location.getAccuracy() <= mMinAccuracy;
	}

	/**
	 * Keeps the fix when it is better than the held one.
	 * @return whether it is now the held fix
	 */
	private synchronized boolean accept(Location location) {
		if (location == null) return false;
		Location held = mLocation;
		// The same object again counts as accepted, so it is reported again.
		if (held == null || held == location) {
			mLocation = location;
			return true;
		}
		// A fix older than the held one never replaces it.
		if (location.getTime() < held.getTime()) return false;
		// Twice the update frequency: 40000 ms by default. A fix more than that newer than the
		// held one replaces it whatever its accuracy.
		long stale = 2 * (Global.settings != null ? Global.settings.locationUpdateFrequency : 20000);
		if (location.getTime() - held.getTime() > stale
				|| location.getAccuracy() <= held.getAccuracy() * mMinAccuracyMultiplier) {
			mLocation = location;
			return true;
		}
		return false;
	}

	public interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
