/*
 * Shows points of interest on an osmdroid map: either the list taken from an attached left-hand
 * list screen or, after a transport that carries an entry, only the points that match that entry's
 * name. onTransport chooses the mode, setData pulls the list from the left screen, and fill builds
 * the map view once, hands it the points and, in single mode, moves to the first point. leave
 * saves the center and zoom and drops the view, so the next fill rebuilds the view at the saved
 * position.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.view.View;

import mivevel.ds.mobessence.screen.SubScreen;

import com.mivevel.ilandguide_kohphangan_v2.Defines;
import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.PoiListLoader;
import com.mivevel.ilandguide_kohphangan_v2.data.PoiMapListLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;
import com.mivevel.ilandguide_kohphangan_v2.widget.PoiMapView;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.WString;
import ds.framework.screen.FramedScreen;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.DrawableTileSource;
import org.osmdroid.util.GeoPoint;

public class PoiMapScreen extends SubScreen {
	
	/**
	 * Null until fill looks it up and again after leave; fill builds and configures the view only
	 * while this is null.
	 */
	private PoiMapView mLayoutViewMap;
	private DrawableTileSource mTileSource;
	/**
	 * Start at the app defaults and are overwritten in leave, so a rebuilt map opens where the
	 * user left it.
	 */
	private int mZoom = Defines.defaultZoomLevel;
	private GeoPoint mCenter = Defines.defaultMapCenter;
	private CursorEntryList mPoiList;
	
	private WString mHeader = new WString();
	private FilterableListScreenInterface mLeftScreen;
    /**
     * True after a transport that carries data; fill then moves to the first point and turns off
     * marker taps.
     */
    private boolean mSingle;
	
	public void setPoiList(CursorEntryList pois) {
		mPoiList = pois;
	}

	public void setLeftScreen(FilterableListScreenInterface leftScreen) {
		mLeftScreen = leftScreen;
	}

    private boolean mOnFavorites;
    public void setOnFavorites(boolean b) {
        mOnFavorites = b;
    }
	
	public PoiMapScreen(FramedScreen container, int containerFrameLayoutResId) {
		super(container, R.layout.poi_map, containerFrameLayoutResId);
		mForcedClearOnLeave = true;
	}
	
	/**
	 * Activity variant with the poi_entry_map layout; the framed variant above uses poi_map and
	 * sets no mGAName.
	 */
	public PoiMapScreen(InterfaceScreenActivity in) {
		super(in, R.layout.poi_entry_map);
		mForcedClearOnLeave = true;
        mGAName = "android/poi/map";
	}

	@Override
	protected Template.TItem[] defineTemplate() {
		return new Template.TItem[] {
				new Template.TItem(R.id.tv_header, true, Template.FONT_TYPEWRITER_MEDIUM),
				new Template.TItem(R.id.tv_header, mHeader),
				new Template.TItem(R.id.btn_zoom_in, new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						// Each zoom button checks the view's limit first, so a tap at the minimum
						// or maximum zoom does nothing.
						if (mLayoutViewMap.canZoomIn())
							mLayoutViewMap.getController().zoomIn();
					}
				}, Template.CLICK),
				new Template.TItem(R.id.btn_zoom_out, new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						if (mLayoutViewMap.canZoomOut())
							mLayoutViewMap.getController().zoomOut();
					}
				}, Template.CLICK)
		};
	}
	
	@Override
	public boolean onTransport(String from, Object data) {
        // A non-null payload is cast to PoiListLoader.CursorPoiEntry; a new list is loaded with
        // the points matching its name, and that name becomes the header. A null payload clears
        // the header and turns single mode off.
        if (data != null) {
        	mPoiList = new CursorEntryList();
        	mHeader.set(((PoiListLoader.CursorPoiEntry)data).name.get());
        	new PoiMapListLoader().loadList(mPoiList, ((PoiListLoader.CursorPoiEntry) data).name.get());
            mSingle = true;
        } else {
            mHeader.reset();
            mSingle = false;
        }
		return super.onTransport(from, data);
	}
	
	@Override
	public void setData() {
		// With a left screen attached, its map list replaces mPoiList on every setData.
		if (mLeftScreen != null)
			setPoiList(mLeftScreen.getMapPoiList());

		super.setData();
	}
	
	@Override
	public void fill() {
		super.fill();
		if (mLayoutViewMap == null) {
			mLayoutViewMap = (PoiMapView) findViewById(R.id.mv_map);
			mLayoutViewMap.setScreen(mContainerScreen != null ? mContainerScreen : this);
			mLayoutViewMap.setBorders(Defines.MAP_BORDERS);
			
			// Tiles are 256 pixels square, and zoom is limited to the range set in Defines.
			mTileSource = new DrawableTileSource(getContext(), "Mapnik", ResourceProxy.string.mapnik, Defines.MIN_ZOOM_LEVEL, Defines.MAX_ZOOM_LEVEL, 256);

			mLayoutViewMap.setTileSource(mTileSource);
			mLayoutViewMap.setBuiltInZoomControls(false);
			mLayoutViewMap.setMultiTouchControls(true); 
			
			mLayoutViewMap.getController().setCenter(mCenter);
			mLayoutViewMap.getController().setZoom(mZoom);
		}
		mLayoutViewMap.setPois(mPoiList);

        if (mSingle) {
            // Single mode needs at least one point in the list, since get(0) on an empty list
            // throws.
            mLayoutViewMap.getController().animateTo(((PoiMapView.POI) mPoiList.get(0)).geopoint);
            mLayoutViewMap.noMarkerTap(true);
        }
        else {
            mLayoutViewMap.noMarkerTap(false);
        }

		// The my-location button is absent from some layouts, so it is wired only when found.
		View btnMyLoc = findViewById(R.id.btn_myloc);
		if (btnMyLoc != null) {
			btnMyLoc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoMyLocation();
				}
			});
		}
	}
	
	@Override
	public void leave() {
		if (mLayoutViewMap!= null) {
			// Center and zoom are read while the view still exists, before super.leave runs and
			// the reference is cleared.
			mCenter = (GeoPoint) mLayoutViewMap.getMapCenter();
			mZoom = mLayoutViewMap.getZoomLevel();
		}
		super.leave();
		mLayoutViewMap = null;
	}
	
	public void gotoMyLocation() {
		if (mLayoutViewMap != null)
			mLayoutViewMap.gotoMyLocation();
	}
}
