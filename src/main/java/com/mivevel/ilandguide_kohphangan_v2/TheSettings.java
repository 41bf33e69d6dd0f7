package com.mivevel.ilandguide_kohphangan_v2;

import android.content.Context;
import android.content.SharedPreferences;

import mivevel.ds.mobessence.Settings;

/**
 * Class for application settings
 */
public class TheSettings extends Settings {

	/* Public settings for application */
	
	//Map version
	public static final int MAP_VERSION = 1;
	/**
	 * The base map starts at the maximum zoom level.
	 */
	public int baseMapZoomLevel = Defines.MAX_ZOOM_LEVEL;

	/* App specific settings */
	public boolean sync;
	public boolean onlyWifi;
	public boolean imgDownload;
		

	
	public TheSettings(Context context) {
		super(context);
		// Initial Settings
		appId = Defines.APP_ID;
		GAId = Defines.GA_ID;
		updateUrl = "http://guide.example/syncv2.php";
		imagesUrl = "http://guide.example/upload/" + Defines.APP_ID + "/";
		
		
		validLocales = context.getResources().getStringArray(R.array.valid_locals);
		validTimezones = context.getResources().getStringArray(R.array.valid_timezones);
		// Base-class setting values; zero and -1 are passed through as they stand.
		updateInterval = 0;
		imageCacheFileSize = -1;
		thumbnailWidth = -1;
		
	}
	
	/**
	 * Loads app settings from preferences, then the base settings
	 */
	@Override
	public boolean set(Context context) {
		//Set App Settings from preferences
		SharedPreferences prefs = mPreferences;
		
		/* Set Application Settings here */
		sync = prefs.getBoolean("sync", true);
		// Preference keys must match the ones in saveSettings, spaces included.
		onlyWifi = prefs.getBoolean("only wifi", false);
		imgDownload = prefs.getBoolean("image download", true);
		
		return super.set(context);
	}
	
	
	/**
	 * Saves app settings to preferences
	 * @param sync synchronization enabled
	 * @param onlyWifi synchronize only over wifi
	 * @param imgDownload image download enabled
	 */	
	public void saveSettings(Boolean sync, boolean onlyWifi, boolean imgDownload){
		this.sync = sync;
		this.onlyWifi = onlyWifi;
		this.imgDownload = imgDownload;
		
		try {
			SharedPreferences.Editor editor = mPreferencesEditor;

			//Save App Settings here
			editor.putBoolean("sync", sync);
			editor.putBoolean("only wifi", onlyWifi);
			editor.putBoolean("image download", imgDownload);
						
			// Any failure while saving is ignored; the fields still hold the new values even
			// though they were not stored.
			editor.commit();
		} catch(Exception e) {
			
		}
	}

}
