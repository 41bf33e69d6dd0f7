/*
 * Loads app settings from resource arrays and the default SharedPreferences: language index,
 * locale, time zone, currency, update interval and image cache size. initialize and
 * onSettingsChanged both go through set, which applies the language, reads or seeds the interval
 * and the cache size, and then commits the shared editor once. currentLanguage is an index counted
 * from 1 into validLocales and validCurrencies. Numbers are stored in preferences as strings.
 */
package ds.framework;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import ds.framework.common.IDate;

import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;

public class Settings {

	public int appId;
	public int maxThumbnailCacheSize = 20;
	public int thumbnailWidth = 150;
	public int thumbnailHeight = 150;
	public long imageCacheFileSize;

	protected SharedPreferences.Editor mPreferencesEditor;
	protected SharedPreferences mPreferences;
	public String[] validLanguages;
	public String[] validLocales;
	public String[] validTimezones;
	public String[] validCurrencies;
	public String imagesUrl;
	public String updateUrl;
	public long locationUpdateFrequency = 20 * 1000;
	public long updateInterval;
	public int currentLanguage;
	public int eventNotificationServiceId;
	private Currency mCurrency;
	
	// Twitter account
	public String twitterClient;
	public String twitterClientSecret;
	public String twitterCallbackUrl;
	
	// Foursquare account
	public String foursquareClient;
	public String foursquareClientSecret;
	public String foursquareCallbackUrl;
	
	// Gowalla account
	public String gowallaClient;
	public String gowallaClientSecret;
	public String gowallaCallbackUrl;
	
	// Facebook account
	public String facebookAppId;
	public String facebookClient;
	public String facebookClientSecret;
	public String facebookCallbackUrl;

	
	/**
	 * Locales and currencies are read as parallel arrays, so index currentLanguage-1 picks both. A
	 * single editor is kept and reused, so puts from several methods are written together on
	 * commit.
	 */
	public Settings(Context context) {
		Resources r = context.getResources();
		validLanguages = r.getStringArray(R.array.valid_language_values);
		validLocales = r.getStringArray(R.array.valid_locals);
		validTimezones = r.getStringArray(R.array.valid_timezones);
		validCurrencies = r.getStringArray(R.array.valid_currencies);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mPreferencesEditor = mPreferences.edit();
	}
	
	public boolean initialize( Context context ) {
		return set(context);
	}
	
	public void save() {
		
	}
	
	public boolean onSettingsChanged( Context context, int resultCode, Intent data) {
		return set(context);
	}
	
	/**
	 * The language is handled first and its changed flag is returned; the interval and cache-size
	 * defaults are queued, then one commit writes everything.
	 */
	protected boolean set( Context context ) {
		boolean ret  = setLanguage(context);
		setUpdateInterval();
		setImageCacheSize();
		mPreferencesEditor.commit();
		return ret;
	}
	
	/**
	 * "-1" means no language is stored. With several valid languages and none chosen, it returns
	 * false without touching the locale. Otherwise it forces the locale and returns true when the
	 * index differs from "old_language". For example, language "2" with old_language "1" returns
	 * true and stores "2". On first run prevLanguage stays -1, so it reports a change.
	 */
	public boolean setLanguage( Context context ) {
		boolean changed = false;
		int prevLanguage = -1;	
		currentLanguage = Integer.parseInt( mPreferences.getString("language", "-1") );
		
		if(currentLanguage == -1) {
			if (validLanguages.length > 1) {
				return changed;
			}
			if (validLanguages.length == 1) {
				currentLanguage = Integer.parseInt(validLanguages[0]);
			} else {
				currentLanguage = 1;
			}
			mPreferencesEditor.putString("language", String.valueOf(currentLanguage));
		} else {
			prevLanguage = Integer.parseInt( mPreferences.getString("old_language", "-1") );
		}
		
		forceLocale(context);
		
		if(currentLanguage != prevLanguage) {
			mPreferencesEditor.putString("old_language", String.valueOf(currentLanguage));
			changed = true;
		}

		return changed;
	}
	
	/**
	 * Writing both keys makes the next setLanguage see no change.
	 */
	public void saveCurrentLanguage() {
		mPreferencesEditor.putString("language", String.valueOf(currentLanguage));
		mPreferencesEditor.putString("old_language", String.valueOf(currentLanguage));
		mPreferencesEditor.commit();
	}
		
	/**
	 * When nothing matches, it returns false and leaves currentLanguage unchanged; with locales
	 * {"en","th"}, "TH" sets it to 2.
	 */
	protected boolean findLanguage(String language) {
		boolean found =false;
		language = language.toLowerCase();
		int i = 1;
		for (String lang : validLocales) {
	    	if(lang.equals(language)) {
	    		currentLanguage = i;
	    		found = true;
	    		break;
	    	}
	    	i++;
	    };
	    
	    return found;
	}
	
	/**
	 * Skipped when the language is 0 or there are no locales. The time zone always comes from the
	 * first entry, and a failed currency lookup keeps the previous mCurrency.
	 */
	public void forceLocale( Context context ) {

		if (currentLanguage != 0 && validLocales != null && validLocales.length != 0) {
			Configuration c = new Configuration();
			c.setToDefaults();
			c.locale = new Locale(validLocales[currentLanguage-1]);
			context.getResources().updateConfiguration(c, context.getResources().getDisplayMetrics());
			try {
				IDate.setDefaultTimeZone(TimeZone.getTimeZone(validTimezones[0]));
			} catch (Exception e) {
				
			}
			try {
				mCurrency = Currency.getInstance( validCurrencies[currentLanguage-1] );
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * Reads from the current activity, so Global.setActivity must have run.
	 */
	public Locale getLocale() {
		return Global.sActivity.getResources().getConfiguration().locale;
	}
	
	/**
	 * Finds the currency through a chain of fallbacks and caches the first one found. The order is
	 * the activity locale, then the first valid locale unless the language is 1, then the JVM
	 * default, then "en". Each later step runs only after the earlier ones fail, and null comes
	 * back if all of them fail.
	 */
	public Currency getCurrency() {
		if (mCurrency == null) {
			try {
				mCurrency = Currency.getInstance( Global.sActivity.getResources().getConfiguration().locale );
			} catch (Exception e) {
				try {
					if (currentLanguage != 1) mCurrency = Currency.getInstance( new Locale(validLocales[0]) );
				} catch (Exception e1) {
				}
				if (mCurrency == null) {
					try {
						mCurrency = Currency.getInstance( Locale.getDefault() );
					} catch (Exception e1) {
						try {
							mCurrency = Currency.getInstance( new Locale("en") );
						} catch (Exception e2) {
						}
					}
				}
			}
		}
		
		return mCurrency;
	}
	
	/**
	 * A missing key is seeded with the field's current value and queued on the editor until
	 * commit; a stored value must parse as an integer.
	 */
	public void setUpdateInterval() {
		String strInterval = mPreferences.getString("update_interval", null);
		if (strInterval == null) {
			// Set to default
			mPreferencesEditor.putString("update_interval", String.valueOf(updateInterval));
		} else {
			updateInterval = Integer.parseInt(strInterval);
		}
	}
	
	/**
	 * Seeds a missing key the same way as the interval. The stored size goes through
	 * Integer.parseInt, so it must fit in an int even though the field is a long.
	 */
	public void setImageCacheSize() {
		String strSize = mPreferences.getString("image_cache_size", null);
		if (strSize == null) {
			// Set to default
			mPreferencesEditor.putString("image_cache_size", String.valueOf(imageCacheFileSize));
		} else {
			imageCacheFileSize = Integer.parseInt(strSize);
		}
	}
	
	public SharedPreferences.Editor getPreferencesEditor() {
		return mPreferencesEditor;
	}
	
	public SharedPreferences getPreferences() {
		return mPreferences;
	}
}
