/*
 * Opens the app's content database with its twelve table schemas and, separately, a map tile
 * SQLite file on external storage, which is copied from the bundled asset when it is missing or
 * unreadable. The tile database is held in sqdb, which stays null whenever it cannot be opened,
 * copied or probed; getDbSize, getBorder and getTile all check it and fall back to defaults.
 * onUpgrade migrates content databases older than version 100.
 */
package com.mivevel.ilandguide_kohphangan_v2.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.mivevel.ilandguide_kohphangan_v2.R;

import ds.framework.common.Common;
import ds.framework.db.Db;
import ds.framework.db.Table;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public class TheDb extends Db {
	/**
	 * The upgrade branch in onUpgrade runs for any stored version under 100, so it is tied to this
	 * value.
	 */
	static final int DB_VERSION = 100;
	private SQLiteDatabase sqdb;

	/**
	 * The map tile database is only opened when external storage exists. Otherwise sqdb stays
	 * null: getBorder returns 0.0, getTile returns map_empty, and getDbSize returns 0.
	 */
	public TheDb(Context context) throws SQLiteException {
		// Adding a content table means listing its schema here and, for existing databases,
		// creating it in onUpgrade as is done for TableFeaturedAd.
		super(context, "ilandguide_2_TEMPLATE_ID", DB_VERSION, new TablePoi(), new TableCategoryOrType(), new TablePicture(), new TablePictures(), new TablePromotion(), new TableEvent(), new TableEventDate(),
                new TableUsefulInfo(), new TableSearchCategory(), new TableSearchType(), new TableSearchYesno(), new TableFeaturedAd());
		
		if(Common.hasExternalStorage()) {
			File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName());
			if(!dir.exists())
				dir.mkdirs();
			File dbFile = new File(dir, "tiles.db");
			// A missing file is copied from assets; an existing one is opened and probed, and a
			// failed probe recopies it once.
			if (!dbFile.exists()) {
				createDb(context, dbFile);
			} else {
				sqdb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				testDb(context, dbFile, true);
			}
		}
	}
	
	/**
	 * This is a probe query on the preferences table. Any exception, such as a missing table or a
	 * corrupt file, closes the database and, with copyAgain, triggers a fresh copy.
	 */
	private void testDb(Context context, File dbFile, boolean copyAgain) {
		try {
			// Only whether the query throws matters; the cursor is closed at once and its rows are
			// ignored.
			sqdb.query("preferences", new String[] {"value"}, "name='map.tileSideLength'", null, null, null, null).close();
		} catch (Exception e) {
			if (sqdb != null) sqdb.close();
			sqdb = null;
			// createDb passes false here, so a bad copy cannot loop back into another copy.
			if (copyAgain) createDb(context, dbFile);
		}
	}
	
	private void createDb(Context context, File dbFile) {
		android.os.StatFs stat = new android.os.StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are ints, so the cast before multiplying avoids overflow on large storage;
		// for example, 1000 free blocks of 4096 bytes give 4,096,000 bytes.
		long availableSize = (long)stat.getAvailableBlocks() * stat.getBlockSize();
		// Free space must exceed the current file size plus 1 MB; a missing file has length 0, so
		// 4,096,000 > 0 + 1,048,576 passes. When space is short, nothing is copied or probed and
		// sqdb stays null.
		if (availableSize > (dbFile.length() + 1024*1024)) {
			try {
				Common.copyFileFromAsset(context, context.getAssets(), "tiles.db", dbFile.getAbsolutePath());
				sqdb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
			} catch (IOException ex) {
				Log.e("TheDb", "Could not copy the tile database: " + ex);
				// a partly written file is not kept
				dbFile.delete();
				System.gc();
			}
			// The copy is re-checked once after the attempt, including after a failed one; a copy
			// that fails the check leaves the map without tiles.
			testDb(context, dbFile, false);
		}
	}
	
	public long getDbSize() {
		// This is the size in bytes of the tile file, not of the content database.
		return sqdb == null ? 0 : (new File(sqdb.getPath())).length();
	}
	
	public double getBorder(int side) {
		double border = 0.0;
		if (sqdb != null) {
			// Each name carries the closing quote of the SQL literal opened in the where clause;
			// side must be 0 to 3 in this order, and any other index throws.
			String[] names = {"topLeft.latitude'", "topLeft.longitude'", "bottomRight.latitude'", "bottomRight.longitude'"};
			// For example, side 2 builds name='map.coverage.bottomRight.latitude'.
			Cursor cr = sqdb.query("preferences", new String[] {"value"}, "name='map.coverage." + names[side], null, null, null, null);
			// With no matching row the border stays 0.0; the cursor is closed on both branches.
			if (cr.moveToFirst()) {
				border = cr.getDouble(0);
				cr.close();
			} else {
				cr.close();
			}
		} 
		
		return border;
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);
		
		// Databases below version 100 get the featured_ad table and the useful_info order column,
		// and the stored last-update value is reset to 0; commit writes it before onUpgrade
		// returns.
		if (oldVersion < 100) {
			(new TableFeaturedAd()).create(db);
			db.execSQL("ALTER TABLE useful_info ADD COLUMN " + Table.columnNameAndDef("order", 513));
			
			SharedPreferences defaultPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor = defaultPrefs.edit();
			editor.putInt("updater - last_update", 0);
			editor.commit();
		}
	}
	
	public Drawable getTile(String zoom, String lat, String lon) {
		Drawable drawable = null;
		
    	if (sqdb != null) {
    		// The three strings are pasted into the where clause as the zoom, row and col values,
    		// so they must be numeric text; for example, "14", "8", "3" selects zoom=14 and row=8
    		// and col=3.
    		Cursor cr = sqdb.query("tiles", new String[] {"image"}, "zoom="+zoom+" and row="+lat+" and col="+lon, null, null, null, null);
    		if (cr.moveToFirst()) {
    			byte[] tileImage = cr.getBlob(0);
    			// The blob is already a Java byte array, so the cursor can close before decoding.
    			cr.close();
    			
    			ByteArrayInputStream imageStream = new ByteArrayInputStream(tileImage);
    			drawable = new BitmapDrawable(BitmapFactory.decodeStream(imageStream));
    		} else {
                cr.close();
            }
    	}
    	 
    	// A missing tile database or a missing row yields the map_empty drawable instead of null.
    	if(drawable == null) {
    		drawable = getContext().getResources().getDrawable(R.drawable.map_empty);
    	}
    	
    	return drawable;
    }
}
