/*
 * Boots the island guide app and, when sync is on, refreshes its offline data while the splash
 * screen shows progress. onCreate counts launches and runs first-run settings, which set
 * canContinue; initialize waits on that flag, then downloads currency rates, collects pictures not
 * yet stored locally, fetches them on a pool of background threads and rebuilds the search lookup
 * tables when the update stamp changed. initialize sleeps and posts every view change through
 * mHandler, so it expects to run off the UI thread. Download threads share the at, downloaded and
 * threadCnt counters, changed under the activity's lock. Location updates and option menu choices
 * are forwarded to the screen group.
 */
package com.mivevel.ilandguide_kohphangan_v2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mivevel.ds.mobessence.app.MobileEssenceActivity;

import com.mivevel.ilandguide_kohphangan_v2.data.PictureListLoader;
import com.mivevel.ilandguide_kohphangan_v2.db.TheDb;
import com.mivevel.ilandguide_kohphangan_v2.io.Updater;
import com.mivevel.ilandguide_kohphangan_v2.screen.TheScreenGroup;
import com.mivevel.ilandguide_kohphangan_v2.screen.UsefulInfoListScreen;
import com.mivevel.ilandguide_kohphangan_v2.vos.Currencies;

import ds.framework.Global;
import ds.framework.Settings;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.app.ScreenActivity;
import ds.framework.common.Base64;
import ds.framework.common.Common;
import ds.framework.common.HttpRequest;
import ds.framework.common.IDate;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.data.Entry;
import ds.framework.datatypes.WInteger;
import ds.framework.datatypes.WString;
import ds.framework.db.Condition;
import ds.framework.db.Db;
import ds.framework.db.TableSelect;
import ds.framework.dsabar.DSABar;
import ds.framework.io.ImageLoader;
import ds.framework.io.LocationChecker;
import ds.framework.screen.AbsScreen;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main activity: owns the fonts, the currency list, the wake lock held during loading, and the
 * image and search-table work done in initialize.
 */
@SuppressLint({ "UseSparseArrays", "UseSparseArrays" })
public class Main extends MobileEssenceActivity implements LocationChecker.OnLocationChangedListener {
	
	// Downloads one image file, marks it uploaded in pictures and, by parsing the file name,
	// points the matching database row at it. downloaded is incremented in finally, so the wait
	// loop in downloadImages still ends when a download or an update fails.
	class ImageDownloaderThread extends Thread {
		String url;
		int max;
		
		public ImageDownloaderThread(String url, int max) {
			this.url = url;
			this.max = max;
		}
		
		@Override
		public void run() {
			// The counters are shared by all download threads, so they change under the activity's
			// lock; downloadImages waits until downloaded reaches max.
			synchronized (Main.this) { ++ threadCnt; }
			
			try {
				// Any local copy is removed first, so the new download replaces it.
				ImageLoader.deleteImage(url);
				// A null result means the download failed; no row is touched, but the image still
				// counts as handled.
				if ( ImageLoader.downloadImage(Global.settings.imagesUrl + url) == null ) {
					Log.e("image download", "Could not load image: " + url);
				}
				else {
					// sqlEscapeString wraps the name in quotes and escapes embedded quotes, so it
					// can be concatenated straight into the SQL below.
					final String quotedUrl = DatabaseUtils.sqlEscapeString(url);
					Global.db.execSQL("UPDATE pictures SET uploaded=1 WHERE name=" + quotedUrl);
					
					// file names look like <id>_<type>_<pos>.<ext> or <id>_<type>.<ext>
					String[] urlParts = url.split("_");
					try {
						// Example: "12_poi_3.jpg" splits into 12, poi and 3.jpg; the third part is
						// cut at the dot to "3", giving poiId 12 and pos 3.
						if ( urlParts.length == 3 ) {
							urlParts[2] = urlParts[2].split("\\.")[0];
							// Names whose first part is "fad" are marked uploaded but linked to no
							// row.
							if ( !"fad".equals(urlParts[0]) ) {
								if ( "poi".equals(urlParts[1]) ) {
									int poiId = Integer.parseInt(urlParts[0]);
									int pos = Integer.parseInt(urlParts[2]);
									// Deleting the row at this position first means a repeated
									// download replaces the picture instead of adding a duplicate;
									// position 0 is stored as the main picture.
									Global.db.execSQL("DELETE FROM picture WHERE poi_id=" + poiId + " AND pos=" + pos);
									Global.db.execSQL("INSERT INTO picture (poi_id, main, pos, url) VALUES(" + poiId + "," + (pos == 0 ? 1 : 0) + "," + pos + "," + quotedUrl + ")");
								}
								else if ( "promotion".equals(urlParts[1]) ) {
									// For promotions and events the id is the third part, e.g.
									// "x_event_7.png" updates event 7; the first part is not used.
									int id = Integer.parseInt(urlParts[2]);
									Global.db.execSQL("UPDATE promotion SET picture=" + quotedUrl + " WHERE id=" + id);
								}
								else if ( "event".equals(urlParts[1]) ) {
									int id = Integer.parseInt(urlParts[2]);
									Global.db.execSQL("UPDATE event SET picture=" + quotedUrl + " WHERE id=" + id);
								}
								else if ( "icon".equals(urlParts[1]) && "category".equals(urlParts[2]) ) {
									int id = Integer.parseInt(urlParts[0]);
									Global.db.execSQL("UPDATE category_or_type SET icon=" + quotedUrl + " WHERE id=" + id);
								}
								else if ( "icon".equals(urlParts[1]) && "poicategoryspec".equals(urlParts[2]) ) {
									int id = Integer.parseInt(urlParts[0]);
									Global.db.execSQL("UPDATE poi SET icon=" + quotedUrl + " WHERE id=" + id);
								}
								else {
									Log.e("image download", "Unknown image type: " + url);
								}
							}
						}
						else if ( urlParts.length == 2 ) {
							// Two-part names, e.g. "5_default.jpg", set a default picture or
							// article picture on row 5.
							urlParts[1] = urlParts[1].split("\\.")[0];
							if ( "default".equals(urlParts[1]) ) {
								int id = Integer.parseInt(urlParts[0]);
								Global.db.execSQL("UPDATE category_or_type SET cat_defpic=" + quotedUrl + " WHERE id=" + id);
							}
							else if ( "defaulttype".equals(urlParts[1]) ) {
								int id = Integer.parseInt(urlParts[0]);
								Global.db.execSQL("UPDATE category_or_type SET type_defpic=" + quotedUrl + " WHERE id=" + id);
							}
							else if ( "article".equals(urlParts[1]) ) {
								int id = Integer.parseInt(urlParts[0]);
								Global.db.execSQL("UPDATE useful_info SET picture=" + quotedUrl + " WHERE id=" + id);
							}
							else {
								Log.e("image download", "Unknown image type: " + url);
							}
						}
						else {
							Log.e("image download", "Unknown image type: " + url);
						}
					}
					catch (Throwable e) {
						e.printStackTrace();
						Log.e("image download", "Unknown image type: " + url);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				synchronized (Main.this) { ++ downloaded; }
			}
			
			// showProgress touches views, so it runs on the UI thread; it reads downloaded when it
			// runs, so it may show a count already advanced by other threads.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showProgress(downloaded, max);
				}
			});
			
			// Lowering threadCnt frees a slot for downloadImages to start another thread.
			synchronized (Main.this) { -- threadCnt; }
		}
	}
	
	// Indexes into mFonts, passed to getFont.
	public static final int FONT_TYPEWRITER_SERIAL_BOLD = 0;
	public static final int FONT_TYPEWRITER_MEDIUM = 1;
	
	// Launch count, read from "rating_prefs", incremented and written back in onCreate.
	public static int BOOT_NUM ;
	
	// Filled by collectUnloadedImages and cleared at the start of each synced initialize.
	final ArrayList<String> imageListToDownload = new ArrayList<String>();
	
	// Index of the next image downloadImages schedules; all three counters are volatile so the
	// polling loops see changes made by other threads.
	private volatile int at;
	// Images finished, failed or skipped in the current run; downloadImages waits until this
	// reaches the list size.
	private volatile int downloaded;
	// Download threads currently running; each thread raises it on start and lowers it at the end.
	private volatile int threadCnt;
	private WakeLock mWakeLock;
	private Handler mHandler;
	private final Typeface[] mFonts = new Typeface[2];
	// Replaced wholesale when the cache is deserialized, or filled in place from the downloaded
	// text.
	private Currencies mCurrencies = new Currencies();
	
	// initialize polls this flag; it is true from onCreate on later launches, and on the first
	// launch only once initialSettings has finished.
	private boolean canContinue = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mFonts[FONT_TYPEWRITER_SERIAL_BOLD] = Typeface.createFromAsset(getAssets(), "fonts/typewriter-serial-bold.ttf");
		mFonts[FONT_TYPEWRITER_MEDIUM] = Typeface.createFromAsset(getAssets(), "fonts/typewriter-serial-medium-regular.ttf");
		
		// The first launch finds no "boot" value, reads 0 and stores 1.
		SharedPreferences rp = getContext().getSharedPreferences("rating_prefs",Context.MODE_PRIVATE);
		BOOT_NUM = rp.getInt("boot", 0);
		++BOOT_NUM;
		rp.edit().putInt("boot", BOOT_NUM).commit();
		
		SharedPreferences firstCheck = getSharedPreferences("first_check",Context.MODE_PRIVATE);
		
		// first_run defaults to true, so a fresh install runs the initial settings with image
		// download enabled.
		if ( firstCheck.getBoolean("first_run", true) ) {
			initialSettings(true);
		}
		else {
			canContinue = true;	
		}
		
		// Created in onCreate, so it posts to the UI thread; initialize and the download threads
		// use it for all view updates.
		mHandler = new Handler();
	}
	
	// Saves the starting settings, marks the first run done and releases the wait in initialize. A
	// NullPointerException from saveSettings is swallowed, so the flag and canContinue are still
	// set.
	public void initialSettings(boolean imgDownload) {
		try {
			((TheSettings) Global.settings).saveSettings(true, false, imgDownload);
		} catch (NullPointerException e) {
		}
		getSharedPreferences("first_check", Context.MODE_PRIVATE).edit().putBoolean("first_run", false).commit();
		
		canContinue = true;
	}

	@Override
	protected AbsScreen getStartingScreen() {
		return new TheScreenGroup(this);
	}

	@Override
	protected Db getBaseDb() {
		return new TheDb(this);
	}

	@Override
	protected Settings getSettings() {
		return new TheSettings(this);
	}

	@Override
	protected Updater createUpdater() {
		// The updater gets the activity's data set container so it fills the same data the screens
		// read.
		Updater updater = new Updater(this);
		updater.setDataSetContainer(mDataSetContainer);
		return updater;
	}
	
	@Override
	public void onResume() {
		// A new screen-dim lock is created and acquired on every resume; onStartWorking or onPause
		// releases it.
		mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "My Tag");
		mWakeLock.acquire();
		
		super.onResume();
		startListeners();
	}
	
	@Override
	public void onStartWorking() {
		// Runs when loading has finished: listeners restart, the wake lock goes, and
		// "search-finished" is stored as the updater's last update so initialize skips rebuilding
		// search tables until that stamp changes.
		super.onStartWorking();
		startListeners();
		releaseWakeLock();
		
		try {
			Editor editor = Global.settings.getPreferencesEditor();
			editor.putInt("search-finished", getUpdater().getLastUpdate());
			editor.commit();
		} catch (Exception e) {
		}
		
		try {
			// Emptying the static info list makes that screen load its entries again; any error
			// here is ignored.
			UsefulInfoListScreen.sInfos.clear();
		} catch (Exception e) {}
	}
	
	@Override
	public void onPause() {
		// Releasing here and stopping location updates keeps the device free while the activity is
		// not shown.
		releaseWakeLock();
		
		if ( Global.locationChecker != null ) {
			Global.locationChecker.stop();
		}
		
		Global.settings.updateInterval = 0L;
		
		super.onPause();
	}
	
	public void startWakeLock() {
		// Acquires only when no lock is held, so repeated calls do not stack locks.
		if ( mWakeLock == null) {
			mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "My Tag");
			mWakeLock.acquire();
		}
	}
	
	public void releaseWakeLock() {
		// The field is cleared after release, so a second call does nothing.
		if ( mWakeLock != null ) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	// Forces sync on for one initialize pass, on the caller's thread, then restores the user's
	// setting whether or not the pass did anything.
	public void manualSync() {
		boolean sync = ((TheSettings)Global.settings).sync;
		Global.settings.updateInterval = 0L;
		((TheSettings)Global.settings).sync = true;
		initialize();
		((TheSettings)Global.settings).sync = sync;
	}
	
	public void saveLastUpdate() {
		Editor editor = Global.settings.getPreferencesEditor();
		// Written on each synced pass that finds a connection, before any download starts.
		editor.putInt("last-valid-update", new IDate().getTimestamp());
		editor.commit();
	}
	
	public int getLastUpdate() {
		return Global.settings.getPreferences().getInt("last-valid-update", 0);
	}
	
	@Override
	public boolean initialize() {
		// With sync off only cached currencies are loaded and super.initialize is never called;
		// every exception in the synced path is swallowed and the method always returns true.
		if ( !((TheSettings)Global.settings).sync ) {
			loadCurrenciesFromCache();
		}
		else {
			imageListToDownload.clear();
			try {
				if( super.initialize() ) {
					if ( Global.connectionChecker.check() ) {
						saveLastUpdate();
						downloadCurrencyRates();
						
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Hides the progress bar left from a previous pass before new work
								// begins.
								findViewById(R.id.image_counter).setVisibility(View.INVISIBLE);
								findViewById(R.id.image_counter_empty).setVisibility(View.INVISIBLE);
							}
						});
						
						collectUnloadedImages();
						// Waits in 100 ms steps for the first-run settings, so the imgDownload
						// value read in downloadImages is already saved.
						while ( !canContinue ) {
							Thread.sleep(100);
						}
						
						if ( imageListToDownload.size() > 0 ) {
							downloadImages(imageListToDownload);
						}
					}
					else {
						loadCurrenciesFromCache();
					}
					
					// A missing stamp reads 0, so a first run that has an update stamp always
					// rebuilds the search tables.
					int lastSearchFinished = Global.settings.getPreferences().getInt("search-finished", 0);
					if ( lastSearchFinished != getUpdater().getLastUpdate() ) {
						createSearchTables();
					}
				}
				else {
					loadCurrenciesFromCache();
				}
			} catch (Exception e) {
			}	
		}

		return true;
	}
	
	private void startListeners() {
		if ( Global.settings != null ) {
			if ( Global.locationChecker != null ) {
				// The listener is registered after start; this runs from both onResume and
				// onStartWorking.
				Global.locationChecker.setMinAccuracy(200);
				Global.locationChecker.setMinAccuracyMultiplier(3);
				Global.locationChecker.start();
				Global.locationChecker.setOnLocationChangedListener(this);
			}
	
			// Wi-Fi-only mode is only ever switched on here, never back off.
			if ( Global.connectionChecker != null && ((TheSettings)Global.settings).onlyWifi ) {
				Global.connectionChecker.onlyWifi(true);
			}
		}
	}
	
	public Currencies getCurrencies() {
		return mCurrencies;
	}
	
	private void downloadCurrencyRates() {
		try {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						((TextView) findViewById(R.id.loading)).setText(R.string.splash_loading_currencies);
						findViewById(R.id.image_counter).setVisibility(View.INVISIBLE);
						findViewById(R.id.image_counter_empty).setVisibility(View.INVISIBLE);
					}
					catch (Exception ex) {}
				}
			});
			
			// The response text is parsed into the list; an empty result falls back to the cache,
			// a non-empty one overwrites it.
			final HttpRequest hr = new HttpRequest(Defines.URL_CURRENCY);
			hr.get();
			mCurrencies.listFromRawText(hr.getResponse());
			
			if ( mCurrencies.isEmpty() ) {
				loadCurrenciesFromCache();
			}
			else {
				saveCurrenciesToCache();
			}
		}
		catch (Exception ex) {
			// On any failure the cached rates are used and the error text is shown; the one second
			// sleep delays initialization so the message is visible before it changes.
			loadCurrenciesFromCache();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						((TextView) findViewById(R.id.loading)).setText(R.string.error_loading_currencies);
						findViewById(R.id.image_counter).setVisibility(View.INVISIBLE);
						findViewById(R.id.image_counter_empty).setVisibility(View.INVISIBLE);
					}
					catch (Exception ex) {}
				}
			});
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
	}
	
	private void loadCurrenciesFromCache() {
		// The cache is a Base64 string of the serialized list; with no saved value mCurrencies is
		// left as it is.
		final String currencyFromCache = Global.settings.getPreferences().getString("saved_currencies", null);
		if ( currencyFromCache != null ) {
			mCurrencies = (Currencies) Common.deserializeObject(Base64.decode(currencyFromCache.getBytes(), 0));
		}
	}
	
	private void saveCurrenciesToCache() {
		// An empty list is never stored, so the cache keeps the last non-empty rates.
		if ( !mCurrencies.isEmpty() ) {
			Editor e = Global.settings.getPreferencesEditor();
			e.putString("saved_currencies", new String(Base64.encode(Common.serializeObject(mCurrencies), 0)));
			e.commit();
		}
	}
	
	private void collectUnloadedImages() {
		PictureListLoader pl = new PictureListLoader();
		CursorEntryList pictures = pl.loadList();
		
		String url;
		for (CursorEntry e : pictures) {
			url = ((PictureListLoader.CursorPictureEntry) e).url.get();
			// An image is queued only when it has a non-empty name, is not marked uploaded and is
			// not already stored locally.
			if ( url != null && url.length() != 0 && !((PictureListLoader.CursorPictureEntry) e).uploaded.get() && !ImageLoader.hasImage(url)) {
				imageListToDownload.add(url);
			}
		}
	}
	
	@Override 
	protected void showLoadingDialog(ScreenActivity.InitializationThread initThread) {
		// Shows the splash text instead of a dialog; errors from missing views are ignored.
		try {
			((TextView) findViewById(R.id.loading)).setText(R.string.splash_loading);
			findViewById(R.id.image_counter).setVisibility(View.INVISIBLE);
			findViewById(R.id.image_counter_empty).setVisibility(View.INVISIBLE);
		}
		catch (Exception ex) {}
	}
	
	// Blocks the calling thread until every image is counted in downloaded or the pausing bit is
	// set. Starts a new thread only while threadCnt is 5 or less.
	public void downloadImages(ArrayList<String> imagesToDownload) {
		at = 0;
		downloaded = 0;
		threadCnt = 0;
		
		final int max = imagesToDownload.size();
		
		// The pausing bit of the init state stops new downloads from being scheduled.
		while ( (getInitState() & STATE_PAUSING) == 0 && at < max ) {
			// Polls every 100 ms until a running thread finishes.
			while ( threadCnt > 5 ) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			
			// With image download off, everything except icons is counted as done without
			// downloading, e.g. "12_poi_3.jpg" is skipped while "4_icon_category.png" is fetched.
			if ( !((TheSettings)Global.settings).imgDownload && !imagesToDownload.get(at).split("_")[1].equals("icon") ) {
				synchronized (this) { ++ downloaded; }
			}
			else {
				new ImageDownloaderThread(imagesToDownload.get(at), max).start();
			}
			
			++ at;
		}
		
		while ( true ) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
			
			// Stops waiting when all max images are counted or the pausing bit is set. Threads that are
			// still running keep going in the background.
			if ( !(downloaded != max && (getInitState() & STATE_PAUSING) == 0) ) {
				break;
			}
		}
	}
	
	// at and max are counts of finished and total images; max is never 0 here because threads
	// start only for a non-empty list.
	private void showProgress(int at, int max) {
		((TextView) findViewById(R.id.loading)).setText(R.string.splash_loading_images);
		findViewById(R.id.image_counter).setVisibility(View.VISIBLE);
		findViewById(R.id.image_counter_empty).setVisibility(View.VISIBLE);
		View counterV = findViewById(R.id.image_counter);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) counterV.getLayoutParams();
		// The bar is 152 dp at full width; e.g. 5 of 10 images gives 76 dp times the dip
		// multiplier.
		lp.width = (int) (152 * Global.getDipMultiplier() * at / max);
		counterV.setLayoutParams(lp);
	}
	
	private void createSearchTables() {
		// Status text changes on the UI thread while the tables are rebuilt on the calling thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.loading)).setText(R.string.splash_creating_search_tables);
				findViewById(R.id.image_counter).setVisibility(View.INVISIBLE);
				findViewById(R.id.image_counter_empty).setVisibility(View.INVISIBLE);
			}
		});
		
		try {
			try {
				// The three search tables are emptied first; an IllegalStateException stops the
				// rebuild and clears "creating_search_tables" in the "initial" preferences.
				Global.db.truncate("search_category", false);
				Global.db.truncate("search_type", false);
				Global.db.truncate("search_yesno", true);
			}
			catch (IllegalStateException e) {
				final Editor e1 = getSharedPreferences("initial", MODE_PRIVATE).edit();
				e1.putBoolean("creating_search_tables", false);
				e1.commit();

				Log.e("create search tables", Log.getStackTraceString(e));
				return;
			}

			// Keyed by category or subcategory id; every POI of a category updates the same entry.
			final HashMap<Integer, SearchCategory> categoryList = new HashMap<Integer, SearchCategory>();
			
			// category vs type
			final HashMap<Integer, ArrayList<String>> typeVsCategory = new HashMap<Integer, ArrayList<String>>();

			// category vs yes/no
			final HashMap<Integer, ArrayList<String>> yesnoVsCategory = new HashMap<Integer, ArrayList<String>>();

			CursorEntryList searchPoiList = new CursorEntryList();
			new SearchPoiListLoader().loadList(searchPoiList);
			
			for ( CursorEntry e : searchPoiList ) {
				SearchPoiListLoader.CursorSearchPoiEntry entry = (SearchPoiListLoader.CursorSearchPoiEntry) e;
				// POIs without a category id of at least 1 add nothing to any table.
				if ( entry.categoryId.get() >= 1 ) {
					if ( !typeVsCategory.containsKey(entry.categoryId.get()) ) {
						typeVsCategory.put(entry.categoryId.get(), new ArrayList<String>());
					}

					ArrayList<String> currentList = typeVsCategory.get(entry.categoryId.get());
					// A type slot counts only when its id is positive and its name is not yet in
					// the list.
					if ( entry.category_type1Id.get() > 0 && !currentList.contains(entry.category_type1.get())) {
						currentList.add(entry.category_type1.get());
					}
					if ( entry.category_type2Id.get() > 0 && !currentList.contains(entry.category_type2.get())) {
						currentList.add(entry.category_type2.get());
					}
					if ( entry.category_type3Id.get() > 0 && !currentList.contains(entry.category_type3.get())) {
						currentList.add(entry.category_type3.get());
					}
					if ( entry.subcategory_type1Id.get() > 0 && !currentList.contains(entry.subcategory_type1.get())) {
						currentList.add(entry.subcategory_type1.get());
					}
					if ( entry.subcategory_type2Id.get() > 0 && !currentList.contains(entry.subcategory_type2.get())) {
						currentList.add(entry.subcategory_type2.get());
					}
					if ( entry.subcategory_type3Id.get() > 0 && !currentList.contains(entry.subcategory_type3.get())) {
						currentList.add(entry.subcategory_type3.get());
					}

					// A subcategory with a positive id gets the same six type names as its parent
					// category.
					if ( entry.subcategoryId.get() > 0 ) {
						if ( !typeVsCategory.containsKey(entry.subcategoryId.get()) ) {
							typeVsCategory.put(entry.subcategoryId.get(), new ArrayList<String>());
						}

						ArrayList<String> subcurrentList = typeVsCategory.get(entry.subcategoryId.get());
						if ( entry.category_type1Id.get() > 0 && !subcurrentList.contains(entry.category_type1.get())) {
							subcurrentList.add(entry.category_type1.get());
						}
						if ( entry.category_type2Id.get() > 0 && !subcurrentList.contains(entry.category_type2.get())) {
							subcurrentList.add(entry.category_type2.get());
						}
						if ( entry.category_type3Id.get() > 0 && !subcurrentList.contains(entry.category_type3.get())) {
							subcurrentList.add(entry.category_type3.get());
						}
						if ( entry.subcategory_type1Id.get() > 0 && !subcurrentList.contains(entry.subcategory_type1.get())) {
							subcurrentList.add(entry.subcategory_type1.get());
						}
						if ( entry.subcategory_type2Id.get() > 0 && !subcurrentList.contains(entry.subcategory_type2.get())) {
							subcurrentList.add(entry.subcategory_type2.get());
						}
						if ( entry.subcategory_type3Id.get() > 0 && !subcurrentList.contains(entry.subcategory_type3.get())) {
							subcurrentList.add(entry.subcategory_type3.get());
						}
					}

					// The text is split on comma-space, e.g. "wifi, parking" gives two names;
					// empty pieces are skipped. Yes/no names are stored for the category only.
					if ( !entry.yesno.isEmpty() ) {
						String[] yesnos = entry.yesno.get().split(", ");
						
						if ( !yesnoVsCategory.containsKey(entry.categoryId.get()) ) {
							yesnoVsCategory.put(entry.categoryId.get(), new ArrayList<String>());
						}

						ArrayList<String> currentYesnoList = yesnoVsCategory.get(entry.categoryId.get());
						for ( String yesno : yesnos ) {
							if ( yesno.length() != 0 && !currentYesnoList.contains(yesno) ) {
								currentYesnoList.add(yesno);
							}
						}
					}

					if ( !categoryList.containsKey(entry.categoryId.get()) ) {
						categoryList.put(entry.categoryId.get(), new SearchCategory());
					}
					
					SearchCategory sc = categoryList.get(entry.categoryId.get());
					sc.id = entry.categoryId.get();
					sc.name = entry.category.get();
					// The flags are OR'd across POIs, so a category has a price once any of its
					// POIs has a price other than -1.
					sc.hasQuality |= entry.quality.get() != -1;
					sc.hasPrice |= entry.price.get() != -1;
					sc.hasCrowd |= entry.crowd.get() != -1;
					
					// A subcategory entry is created for any id other than -1 and gets the same
					// rating flags as the POI.
					if ( entry.subcategoryId.get() != -1 ) {
						if ( !categoryList.containsKey(entry.subcategoryId.get()) ) {
							categoryList.put(entry.subcategoryId.get(), new SearchCategory());
						}
						
						sc = categoryList.get(entry.subcategoryId.get());
						sc.id = entry.subcategoryId.get();
						sc.name = entry.subcategory.get();
						sc.hasQuality |= entry.quality.get() != -1;
						sc.hasPrice |= entry.price.get() != -1;
						sc.hasCrowd |= entry.crowd.get() != -1;
					}
				}
			}
			
			for ( Integer categoryId : typeVsCategory.keySet() ) {
				for ( String subcategory : typeVsCategory.get(categoryId) ) {
					// Empty type names are not inserted.
					if ( subcategory.length() != 0 ) {
						ContentValues cv = new ContentValues();
						cv.put("category_id", categoryId);
						cv.put("name", subcategory);
						Global.db.insert("search_type", cv);
					}
				}
			}
			
			for ( Integer categoryId : yesnoVsCategory.keySet() ) {
				for ( String yesno : yesnoVsCategory.get(categoryId) ) {
					ContentValues cv = new ContentValues();
					cv.put("category_id", categoryId);
					cv.put("name", yesno);
					Global.db.insert("search_yesno", cv);
				}
			}
			
			for ( SearchCategory category : categoryList.values() ) {
				// Entries whose id is 0 are left out of search_category.
				if ( category.id != 0 ) {
					ContentValues cv = new ContentValues();
					cv.put("id", category.id);
					cv.put("name", category.name);
					cv.put("has_price", category.hasPrice);
					cv.put("has_quality", category.hasQuality);
					cv.put("has_crowd", category.hasCrowd);
					
					Global.db.insert("search_category", cv);
				}
			}
		}

		catch (Exception e) {

		}

	}

	// Reads every POI with the names and ids of its category, subcategory and six type slots by
	// joining category_or_type eight times under separate aliases; LEFT joins keep POIs whose
	// slots are empty, and distinct drops identical rows.
	class SearchPoiListLoader extends CursorEntryListLoader {
		@Override
		public TableSelect createBaseQuery() {
			TableSelect query = new TableSelect("poi", "poi");
			query.join("category_or_type", "cat", "LEFT", new Condition("poi.category", "cat.id"));
			query.join("category_or_type", "subcat", "LEFT", new Condition("poi.subcategory", "subcat.id"));
			query.join("category_or_type", "catt1", "LEFT", new Condition("poi.category_type1", "catt1.id"));
			query.join("category_or_type", "catt2", "LEFT", new Condition("poi.category_type2", "catt2.id"));
			query.join("category_or_type", "catt3", "LEFT", new Condition("poi.category_type3", "catt3.id"));
			query.join("category_or_type", "subcatt1", "LEFT", new Condition("poi.subcategory_type1", "subcatt1.id"));
			query.join("category_or_type", "subcatt2", "LEFT", new Condition("poi.subcategory_type2", "subcatt2.id"));
			query.join("category_or_type", "subcatt3", "LEFT", new Condition("poi.subcategory_type3", "subcatt3.id"));
			query.distinct(true);
			return query;
		}

		@Override
		public CursorSearchPoiEntry getRowEntry() {
			return new CursorSearchPoiEntry();
		}

		/**
		 * Holds one row: the eight ids, their eight names, the yes/no list and the three ratings,
		 * each bound to its column in defineFields.
		 */
		class CursorSearchPoiEntry extends CursorEntry {
			public final WInteger categoryId = new WInteger();
			public final WInteger subcategoryId = new WInteger();
			public final WInteger category_type1Id = new WInteger();
			public final WInteger category_type2Id = new WInteger();
			public final WInteger category_type3Id = new WInteger();
			public final WInteger subcategory_type1Id = new WInteger();
			public final WInteger subcategory_type2Id = new WInteger();
			public final WInteger subcategory_type3Id = new WInteger();
			
			public final WString category = new WString();
			public final WString subcategory = new WString();
			public final WString category_type1 = new WString();
			public final WString category_type2 = new WString();
			public final WString category_type3 = new WString();
			public final WString subcategory_type1 = new WString();
			public final WString subcategory_type2 = new WString();
			public final WString subcategory_type3 = new WString();
			public final WString type = new WString();
			public final WString yesno = new WString();
			public final WInteger price = new WInteger();
			public final WInteger quality = new WInteger();
			public final WInteger crowd = new WInteger();

			@Override
			public void defineFields() {
				addFields(new Field("cat.id", categoryId),
						new Field("subcat.id", subcategoryId),
						new Field("catt1.id", category_type1Id),
						new Field("catt2.id", category_type2Id),
						new Field("catt3.id", category_type3Id),
						new Field("subcatt1.id", subcategory_type1Id),
						new Field("subcatt2.id", subcategory_type2Id),
						new Field("subcatt3.id", subcategory_type3Id),
						
					new Field("cat.name", category),
					new Field("subcat.name", subcategory),
					new Field("catt1.name", category_type1),
					new Field("catt2.name", category_type2),
					new Field("catt3.name", category_type3),
					new Field("subcatt1.name", subcategory_type1),
					new Field("subcatt2.name", subcategory_type2),
					new Field("subcatt3.name", subcategory_type3),
					new Entry.Field("poi.rating_price", price),
					new Entry.Field("rating_quality", quality),
					new Entry.Field("rating_crowd", crowd),
					new Field("yesno", yesno));
			}
		}
	}
	
	// Collected per category or subcategory in createSearchTables and written as one
	// search_category row; the flags record whether any of its POIs has a price, quality or crowd
	// rating.
	class SearchCategory {
		int id;
		String name;
		boolean hasPrice = false;
		boolean hasQuality = false;
		boolean hasCrowd = false;
	}

	@Override
	public AbsScreen getSplashScreen_2() {
		// Uses the splash layout resource from the base activity with the custom splash screen
		// below.
		return new MSplashScreen(this, mSplashRes);
	}
	
	public Typeface getFont(int num) {
		return mFonts[num];
	}

	// Splash screen with the typewriter font on its loading text. The first back press only shows
	// a warning dialog; after the user taps accept, a later back press returns true.
	class MSplashScreen extends ScreenActivity.SplashScreen {
		private boolean mForcedLeave = false;
		
		public MSplashScreen(InterfaceScreenActivity in, int layoutId) {
			super(in, layoutId);
		}
		
		@Override
		public void fill() {
			super.fill();
			
			((TextView) findViewById(R.id.loading)).setTypeface(mFonts[FONT_TYPEWRITER_SERIAL_BOLD]);
		}
		
		/**
		 * Returns false while the dialog is shown, so the back press is consumed until
		 * mForcedLeave has been set.
		 */
		public boolean onGoBack() {
			if ( mForcedLeave ) {
				return true;	
			}
			else {
				AlertDialog.Builder build = new AlertDialog.Builder(getContext());
				build.setMessage(R.string.splash_message_interrupt)
						.setNeutralButton(
								Main.this.getString(R.string.splash_accept),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface d,int which) {
										mForcedLeave = true;
									}
								}
							);
				build.show();
				return false;
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Any exception while passing the location to the screen group, such as a failed cast of
		// mScreen, is printed and ignored.
		try {
			((TheScreenGroup) mScreen).onLocationchanged(location);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		boolean result = false;
		
		// No menu is offered on the "start_ad" or "Tutorial" screens.
		if ( "start_ad".equals(((TheScreenGroup) mScreen).getCurrent().getId()) || "Tutorial".equals(((TheScreenGroup) mScreen).getCurrent().getId()) ) {
			result = false;
		}
		else {
			super.onCreateOptionsMenu(menu);
			
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main_23, menu);
			result = true;
		}
		
		return result;
	}
	
	@Override
	public boolean onMenuItemSelected(int fetureId, MenuItem item) {
		boolean result = false;
		
		if ( mScreen != null ) {
			switch ( item.getItemId() ) {
				case R.id.menu_places: {
					mScreen.switchTo("poi_list_container");
					result = true;
					break;
				}
				case R.id.menu_events: {
					mScreen.switchTo("event_list_container");
					result = true;
					break;
				}
				case R.id.menu_activities: {
					mScreen.switchTo("activity_list_container");
					result = true;
					break;
				}
				case R.id.menu_promotions: {
					mScreen.switchTo("promotion_list_container");
					result = true;
					break;
				}
				case R.id.menu_usefulinfo: {
					mScreen.switchTo("usefulinfo");
					result = true;
					break;
				}
				case R.id.menu_more: {
					mScreen.switchTo("more");
					result = true;
					break;
				}
				default: {
					break;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public void onDSABarCreated(DSABar bar) {
		// Keeps the top bar of the action bar hidden throughout the app.
		bar.getTopBar().hide(false);
	}
			
}
