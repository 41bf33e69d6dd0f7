/*
 * Static helpers for the updater timestamp. It is read from the current activity's updater or from
 * the "updater - last_update" preference, and saved to that preference. resetAllData sets that
 * preference to 0, empties the language tables, restarts the updater and renews the data set
 * container.
 */
package mivevel.ds.mobessence;

import android.content.SharedPreferences;
import android.database.SQLException;

import mivevel.ds.mobessence.app.MobileEssenceActivity;

import ds.framework.Global;

public class MEGlobal {
	public static int lastUpdate() {
		// The current activity must be a MobileEssenceActivity, or this cast throws
		// ClassCastException.
		return ((MobileEssenceActivity) Global.getCurrentActivity()).getUpdater().getLastUpdate();
	}
	
	public static void resetAllData() {
		try {
			saveLastUpdate(0);
			Global.db.truncateLanguageTables();
			((MobileEssenceActivity) Global.getCurrentActivity()).resetUpdater();
			((MobileEssenceActivity) Global.getCurrentActivity()).renewDataSet();
		} catch ( SQLException sqle ) {
			// Database failures are reported through Global.error. Any other exception is only
			// printed.
			Global.error(sqle.getMessage());
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	public static int getLastUpdate() {
		// Returns 0 when nothing has been saved yet.
		return Global.settings.getPreferences().getInt( "updater - last_update", 0 );
	}	
	
	/**
	 * Saves the current updater timestamp.
	 * 
	 * @param lastUpdate
	 */
	public static void saveLastUpdate( int lastUpdate ) {
		SharedPreferences.Editor editor = Global.settings.getPreferencesEditor();
		
		editor.putInt( "updater - last_update", lastUpdate );
		editor.commit();
	}
}
