/*
 * Tile source that reads map tiles from the application database instead of from files or streams.
 * getTileRelativeFilenameString encodes a tile as a zoom/x/y path, and getDrawable(String) splits
 * that path again and queries the database through Global.db, so the two methods must agree on the
 * order of the parts. Each instance takes an ordinal from a static counter and keeps the name,
 * zoom range and tile size given at construction, and the name doubles as the path base.
 */
package org.osmdroid.tileprovider.tilesource;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mivevel.ilandguide_kohphangan_v2.MapResources;
import com.mivevel.ilandguide_kohphangan_v2.db.TheDb;

import ds.framework.Global;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple XYZ tile source.
 */
public class DrawableTileSource implements ITileSource, OpenStreetMapTileProviderConstants {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final Logger logger = LoggerFactory.getLogger(DrawableTileSource.class);

	private static final String[] PNG_NAMES = new String[0];
	private static final Integer[] PNGS = MapResources.PNGS;

	protected final Random random = new Random();

	/**
	 * Maps each entry of PNG_NAMES to the resource id at the same index of PNGS; it is filled once
	 * in the constructor.
	 */
	private final HashMap<String,Integer> mapResources = new HashMap<String, Integer>();
	// ===========================================================
	// Fields
	// ===========================================================

	private final int mOrdinal;
	protected final String mName;
	private final ResourceProxy.string mResourceId;
	private final int mMinimumZoomLevel;
	private final int mMaximumZoomLevel;
	private final int mTileSizePixels;

	// ===========================================================
	// Constructors
	// ===========================================================

	private static int globalOrdinal = 0;

	public DrawableTileSource(Context context, final String pName, final ResourceProxy.string pResourceId,
			final int aZoomMinLevel, final int aZoomMaxLevel,
			final int aTileSizePixels) {

		mResourceId = pResourceId;
		// The post-increment gives 0 to the first instance, 1 to the second and so on, counting
		// across all instances in the process.
		mOrdinal = globalOrdinal++;
		mName = pName;
		mMinimumZoomLevel = aZoomMinLevel;
		mMaximumZoomLevel = aZoomMaxLevel;
		mTileSizePixels = aTileSizePixels;

		//preparing the resources map
		for(int i=0; i<PNG_NAMES.length; i++) {
			// PNGS is indexed by position in PNG_NAMES, so PNGS must be at least as long as
			// PNG_NAMES.
			mapResources.put(PNG_NAMES[i], PNGS[i]);
		}
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	@Override
	public int ordinal() {
		return mOrdinal;
	}

	@Override
	public String name() {
		return mName;
	}

	/**
	 * Returns the same value as name(), so the path base is the source name.
	 */
	public String pathBase() {
		return mName;
	}

	@Override
	public int getMinimumZoomLevel() {
		return mMinimumZoomLevel;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mMaximumZoomLevel;
	}

	@Override
	public int getTileSizePixels() {
		return mTileSizePixels;
	}

	@Override
	public String localizedName(final ResourceProxy pResourceProxy) {
		return pResourceProxy.getString(mResourceId);
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	// Loading from a stream is not supported; tiles come from the database.
	@SuppressWarnings("resource")
	@Override
	public Drawable getDrawable(final InputStream aFileInputStream) throws BitmapTileSourceBase.LowMemoryException {
		return null;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	// The path is "zoom/x/y", as built by getTileRelativeFilenameString.
	@Override
	public Drawable getDrawable(final String aFilePath) {
		String pathParts[]= aFilePath.split("/");
		Drawable drawable = null;
		try {
			// Example: "12/345/678" splits into ["12","345","678"], and getTile receives "12",
			// "678", "345", that is zoom, then y, then x. A path with fewer than three parts
			// throws ArrayIndexOutOfBoundsException, which is not caught here.
			drawable = ((TheDb) Global.db).getTile(pathParts[0], pathParts[2], pathParts[1]);
		} catch (final OutOfMemoryError e) {
			// An OutOfMemoryError during the database call is logged, a garbage collection is
			// requested, and null is returned, so the caller sees a missing tile.
			logger.error("OutOfMemoryError loading bitmap: " + aFilePath);
			System.gc();
		}
		return drawable;
	}

	 @Override
	 public String getTileRelativeFilenameString(final MapTile tile) {
		 String res_id = "";
		 // Example: zoom 12, x 345 and y 678 give "12/345/678".
		 return tile.getZoomLevel() + "/" + tile.getX() + "/"
				 + tile.getY() + res_id;
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

}
