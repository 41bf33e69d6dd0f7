/*
 * Static holder for the state of the whole process: the current ScreenActivity, optional
 * connectivity and location checkers, the database, settings and cached screen metrics.
 * setActivity must run before anything that reads sActivity, such as error, restart or the screen
 * getters. stop tears down the checkers and the database and drops the activity.
 */
package ds.framework;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import ds.framework.app.ScreenActivity;
import ds.framework.db.Db;
import ds.framework.io.ConnectionChecker;
import ds.framework.io.LocationChecker;

public class Global {
	protected static ScreenActivity sActivity;
	public static ConnectionChecker connectionChecker;
	public static LocationChecker locationChecker;
	public static Db db;
	public static Settings settings;

	
	public static void setActivity(ScreenActivity a) {
		sActivity = a;

		// Each checker is created at most once and only when the matching permission is granted,
		// so later activities reuse the existing instance.
		if(sActivity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
			if(connectionChecker == null) connectionChecker = new ConnectionChecker(sActivity);
		}

		if(sActivity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				sActivity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if(locationChecker == null) locationChecker = new LocationChecker(sActivity);
		}
		
	}
	
	public static void initialize(Db db) {
		try {
			Global.db = db;
		} catch(Exception ex) {}
	}
	
	public static ScreenActivity getCurrentActivity() {
		return sActivity;
	}
		
	/**
	 * Closes the database while holding its monitor, so code that synchronizes on db is not inside
	 * it during close; close failures are ignored. The checker and db fields stay assigned.
	 */
	public static void stop() {
		if(connectionChecker != null) connectionChecker.unregisterReceiver();
		
		if(locationChecker != null) locationChecker.stop();
		
		if(db != null) {
			synchronized (db) {
				try {
					Global.db.close();
					
				} catch (Exception e) {
					
				} 
			}
				
		}
		
		

		sActivity = null;
	}
	
	/**
	 * Needs setActivity to have run; any failure while showing the toast is swallowed.
	 */
	public static void error(int resId) {
		error(sActivity.getString(resId));
	}
	
	public static void error(String msg) {
		try {
			Toast.makeText(sActivity, msg, Toast.LENGTH_LONG).show();
		} catch(Exception e) {}
	}
	
	public static void restart() {
		sActivity.restart();
	}
	
	// Screen
	public static float sScreenInfo[] = new float[] { 0, 0, 0 };
	/**
	 * Values are cached in sScreenInfo as width, height and density, and 0 means not read yet.
	 * Density is pixels per dip, so 1.5 turns 56 dip into 84 px.
	 */
	public static float getDipMultiplier() {
		if (sScreenInfo[2] == 0) {
	        DisplayMetrics metrics = new DisplayMetrics();
	        sActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        sScreenInfo[2] = metrics.density;
		}
		return sScreenInfo[2];
	}
	public static float getScreenWidth() {
		if (sScreenInfo[0] == 0) {
			sScreenInfo[0] = sActivity.getWindowManager().getDefaultDisplay().getWidth();
		}
		return sScreenInfo[0];
	}
	public static float getScreenHeight() {
		if (sScreenInfo[1] == 0) {
			sScreenInfo[1] = sActivity.getWindowManager().getDefaultDisplay().getHeight();
		}
		return sScreenInfo[1];
	}
	/**
	 * Makes the next getter calls read the values again from the current activity's display.
	 */
	public static void clearScreenInfo() {
		sScreenInfo = new float[] { 0, 0, 0 };
	}
	
	// Status
	private static boolean sInitialized = false;
	public static boolean isInitialized() {
		return sInitialized;
	}
	public static void setInitialized(boolean flag) {
		sInitialized = flag;
	}
}
