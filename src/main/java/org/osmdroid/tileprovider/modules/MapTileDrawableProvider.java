/*
 * Tile provider module that produces map tiles without a data connection by handing each request
 * to the current ITileSource. The base class runs TileLoader tasks on worker threads, and each
 * loadTile call first asks the source for the tile's relative path and then for a Drawable at that
 * path. The only shared state is mTileSource, which setTileSource can replace at any time and
 * which the loader and the zoom getters read on each call. With no source, a load yields null and
 * the zoom range is empty.
 */
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapTileDrawableProvider extends MapTileModuleProviderBase {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final Logger logger = LoggerFactory.getLogger(MapTileFilesystemProvider.class);

	// ===========================================================
	// Fields
	// ===========================================================

	private ITileSource mTileSource;

	// ===========================================================
	// Constructors
	// ===========================================================

	public MapTileDrawableProvider(final ITileSource tileSource) {
		super(NUMBER_OF_TILE_FILESYSTEM_THREADS, 30);
		mTileSource = tileSource;
	}

	@Override
	protected String getName() {
		return "drawable provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "drawable";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader();
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	public int getMinimumZoomLevel() {
		// A minimum of 22 paired with the maximum of 0 below leaves no zoom level inside the range
		// while the source is null.
		return mTileSource != null ? mTileSource.getMinimumZoomLevel() : 22;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mTileSource != null ? mTileSource.getMaximumZoomLevel() : 0; // force no
																			// tiles
	}

	@Override
	public void setTileSource(ITileSource tileSource) {
		mTileSource = tileSource;
	}

	private class TileLoader extends MapTileModuleProviderBase.TileLoader {

		/**
		 * Load a drawable with the path of tileSource.
		 * 
		 * @param pState
		 *            MapTileRequestState
		 * @return Drawable or null
		 * @throws CantContinueException
		 */
		@Override
		public Drawable loadTile(final MapTileRequestState pState)
				throws CantContinueException {

			Drawable drawable = null;
			if (mTileSource != null) {
				final MapTile tile = pState.getMapTile();
				try {
					final String path = mTileSource.getTileRelativeFilenameString(tile);
					drawable = mTileSource.getDrawable(path);
				}
				catch (final BitmapTileSourceBase.LowMemoryException e) {
					logger.warn("LowMemoryException downloading MapTile: " + tile + " : "
							+ e);
				}
			}
			return drawable;
		}

	}

}
