/*
 * Shows an osmdroid map of points of interest with icon markers, plus a marker for the device's
 * own location. Tapping a marker opens a title popup placed above it, and tapping the popup
 * navigates to that entry. Scrolling is kept inside borders that are given for zoom 15 and
 * rescaled whenever the zoom changes. setScreen must run before the first changed layout, because
 * onLayout uses the error dialog and the free-space figure that setScreen prepares.
 */
package com.mivevel.ilandguide_kohphangan_v2.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivevel.ilandguide_kohphangan_v2.Main;
import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.PoiListLoader;
import com.mivevel.ilandguide_kohphangan_v2.db.TheDb;

import ds.framework.Global;
import ds.framework.common.Common;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WString;
import ds.framework.io.ImageLoader;
import ds.framework.screen.Screen;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.MapTileDrawableProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class PoiMapView extends MapView {

	private Screen mScreen;
	/**
	 * A marker's data: the icon key, title, description and position in microdegrees.
	 */
	public static class POI extends CursorEntry {
		public final WString marker = new WString();
		public final WString title = new WString();
		public final WString description = new WString();
		public final GeoPoint geopoint = new GeoPoint(0, 0);

		public POI() {
		}

		/**
		 * The marker icon is the entry's own icon, or else its type icon, or else its category
		 * icon.
		 */
		public POI(PoiListLoader.CursorPoiEntry cursorPoiEntry) {
			id.copy(cursorPoiEntry.id);
			title.copy(cursorPoiEntry.name);
			if (!cursorPoiEntry.icon.isEmpty()) {
				marker.copy(cursorPoiEntry.icon);
			} else {
				if (!cursorPoiEntry.typeIcon.isEmpty()) {
					marker.copy(cursorPoiEntry.typeIcon);
				} else {
					marker.copy(cursorPoiEntry.catIcon);
				}
			}
			// Degrees become microdegrees by truncation, so 9.7123456 becomes 9712345.
			geopoint.setLatitudeE6((int) (cursorPoiEntry.latitude.get().doubleValue() * 1E6));
			geopoint.setLongitudeE6((int) (cursorPoiEntry.longitude.get().doubleValue() * 1E6));
		}

		@Override
		public void defineFields() {
		}
	}

	public PoiMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider, Handler tileRequestCompleteHandler) {
		super(context, tileSizePixels, resourceProxy, aTileProvider, tileRequestCompleteHandler);
	}

	public PoiMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider) {
		super(context, tileSizePixels, resourceProxy, aTileProvider);
		mPopup = context.getResources().getDrawable(R.drawable.map_popup);
	}

	public PoiMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy) {
		super(context, tileSizePixels, resourceProxy);
		mPopup = context.getResources().getDrawable(R.drawable.map_popup);
	}

	public PoiMapView(Context context, int tileSizePixels) {
		super(context, tileSizePixels);
		mPopup = context.getResources().getDrawable(R.drawable.map_popup);
	}

	/**
	 * Inflation constructor: 256-pixel tiles from a provider array whose only module is a
	 * MapTileDrawableProvider.
	 */
	public PoiMapView(Context context, AttributeSet attrs) {
		super(context, 256, new DefaultResourceProxyImpl(context), new MapTileProviderArray(null, null, new MapTileModuleProviderBase[] { new MapTileDrawableProvider(null) }), null, attrs);
		mPopup = context.getResources().getDrawable(R.drawable.map_popup);
	}
	
	private AlertDialog mErrorDialog;
	/**
	 * Free bytes on external storage, measured once in setScreen.
	 */
	private long availableSize;
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Only a changed layout runs the check. It shows the error unless the free space is more
		// than the database size plus 1 MiB (1048576 bytes).
		if (changed) {
			if (Common.hasExternalStorage()) {
				if (availableSize <= ((TheDb) Global.db).getDbSize() + 1048576L) {
					String err = String.format(getContext().getString(R.string.error_map_nospace), (int) availableSize);
					mErrorDialog.setMessage(err);
					mErrorDialog.show();
				}
			} else {
				mErrorDialog.setMessage(getContext().getString(R.string.error_map_nosd));
				mErrorDialog.show();
			}
		}
	}

	public void setScreen(Screen screen) {
		mScreen = screen;
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Casting to long before multiplying keeps large sizes intact: 1,000,000 blocks of 4096
		// bytes is 4,096,000,000, which would overflow an int.
		availableSize = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
		// The dialog cannot be cancelled, so its single button is the only way to close it.
		mErrorDialog = new AlertDialog.Builder(getContext()).create();
		mErrorDialog.setCancelable(false);
		mErrorDialog.setIcon(android.R.drawable.ic_dialog_alert);
		mErrorDialog.setTitle(R.string.s_error);
		mErrorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.splash_accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * mBorders holds the scroll limits at zoom 15, and mRealBorders holds them scaled to the
	 * current zoom.
	 */
	private final Rect mBorders = new Rect();
	private final Rect mRealBorders = new Rect();

	/**
	 * The values are copied, so later changes to the caller's Rect have no effect. The limits
	 * start out at zoom 13, and the first scrollTo with a different zoom recomputes them.
	 */
	public void setBorders(Rect borders) {
		mBorders.left = borders.left;
		mBorders.top = borders.top;
		mBorders.right = borders.right;
		mBorders.bottom = borders.bottom;
		countBorders(13);
	}

	private ItemizedIconOverlay<OverlayItem> mMarkerOverlay;
	POI mItsMe;
	CursorEntryList mPois;

	/**
	 * Rebuilds the overlay from the stored list so the own-location marker moves to the latest
	 * fix.
	 */
	public void refreshMy() {
		setPois(mPois);
	}

	/**
	 * A static cache shared by every instance, keyed by icon name. "myloc" is never stored, so it
	 * returns a fresh own-location drawable each time.
	 */
	private static final HashMap<String, BitmapDrawable> mMarkers = new HashMap<String, BitmapDrawable>();

	public Drawable getMarker(String marker) {
		if (!mMarkers.containsKey(marker)) {
			if ("myloc".equals(marker)) {
				return getContext().getResources().getDrawable(R.drawable.map_my_location);
			}
			BitmapDrawable markerbase_bmd = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.map_icon_base);

			// If the image fails to load, the accommodation icon is used instead. If that has no
			// bitmap either, the plain base is returned and nothing is cached.
			Bitmap marker_bmp = new ImageLoader().getItem(Global.settings.imagesUrl + marker);
			if (marker_bmp == null) {
				marker_bmp = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.icon_accomodation)).getBitmap();
				if (marker_bmp == null) {
					return markerbase_bmd;
				}
			}
			{
				Bitmap markerbase_bmp = markerbase_bmd.getBitmap();
				int width = markerbase_bmp.getWidth();
				int height = markerbase_bmp.getHeight();
				// The icon is scaled to a square 80% of the base width, centred across it, with
				// its top at one twelfth of the height. A 50×60 base gets a 40×40 icon at (5, 5).
				int mwidth = width * 8 / 10;
				int mheight = mwidth;
				Bitmap bmOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas comboImage = new Canvas(bmOverlay);
				comboImage.drawBitmap(markerbase_bmp, 0, 0, null);
				comboImage.drawBitmap(Bitmap.createScaledBitmap(marker_bmp, mwidth, mheight, false), (width - mwidth) / 2, height / 12.0F, null);
				mMarkers.put(marker, new BitmapDrawable(bmOverlay));
			}
		}
		return mMarkers.get(marker);
	}

	/**
	 * Every entry in the list must be a POI, because each one is cast. A null or empty list leaves
	 * the map with no marker overlay.
	 */
	public void setPois(CursorEntryList pois) {
		mPois = pois;
		if (mMarkerOverlay != null) {
			getOverlayManager().remove(mMarkerOverlay);
			mMarkerOverlay = null;
		}
		// Any exception from the location lookup is ignored, and mItsMe then keeps its earlier
		// value.
		try {
			Location location = Global.locationChecker.getLocation();
			if (location != null) {
				mItsMe = new POI();
				mItsMe.geopoint.setLatitudeE6((int) (location.getLatitude() * 1E6));
				mItsMe.geopoint.setLongitudeE6((int) (location.getLongitude() * 1E6));
				mItsMe.id.set(-1);
				mItsMe.title.set("");
				mItsMe.description.set("");
				mItsMe.marker.set("myloc");
			}
		} catch (Exception e) {
		}

		if (mPois == null || mPois.size() == 0) {
			invalidate();
			return;
		}

		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>(mPois.size());
		for (CursorEntry p : mPois) {
			POI poi = (POI) p;
			OverlayItem overlayItem = new OverlayItem(poi.id.get().toString(), poi.title.get(), poi.description.get(), poi.geopoint);
			overlayItem.setMarker(getMarker(poi.marker.get()));
			items.add(overlayItem);
		}
		// The location is read again here. If there is a fix, an own-location item with uid "-1"
		// is appended last.
		Location location = Global.locationChecker.getLocation();
		if (location != null) {
			OverlayItem myOverlayItem = new OverlayItem("-1", "", "", new GeoPoint(
					(int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6)));
			myOverlayItem.setMarker(getContext().getResources().getDrawable(R.drawable.map_my_location));
			items.add(myOverlayItem);
		}
		mMarkerOverlay = new ItemizedIconOverlay<OverlayItem>(items, getContext().getResources().getDrawable(R.drawable.icon),
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
						// Returning false leaves the tap unhandled. This happens for the
						// own-location item, while marker taps are switched off, and for untitled
						// items.
						if ("-1".equals(item.mUid) || mNoMarkerTap || item.getTitle().length() == 0) {
							return false;
						}

						// The popup is a dialog with no title, no dimming and an empty background
						// that closes on an outside touch.
						final Dialog dialog = new Dialog(getContext());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						dialog.getWindow().setBackgroundDrawableResource(R.drawable.x_empty);
						dialog.setCanceledOnTouchOutside(true);
						TextView popup = new TextView(getContext());
						popup.setBackgroundResource(R.drawable.map_popup);
						popup.setText(item.getTitle());
						popup.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
						popup.setTextColor(Color.parseColor("#3f3f3f"));
						popup.setTypeface(((Main) mScreen.getIn().getContext()).getFont(Main.FONT_TYPEWRITER_MEDIUM), Typeface.NORMAL);
						popup.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// The entry id is passed negated, so uid "42" is transported as
								// -42.
								mScreen.transport(new Transport("poi_entry", -Integer.parseInt(item.mUid)));
							}
						});

						//Position
						long cX = getMapCenter().getLongitudeE6();
						long cY = getMapCenter().getLatitudeE6();
						long cw = getLongitudeSpan();
						long ch = getLatitudeSpan();

						long lx1 = cX - cw/2;
						long ly1 = cY - ch/2;
						long lx2 = cX + cw/2;
						long ly2 = cY + ch/2;

						long lw = getWidth();
						long lh = getHeight();
						
						long pX = item.getPoint().getLongitudeE6();
						long pY = item.getPoint().getLatitudeE6();
						
						long x = (pX - lx1) * lw / (lx2 - lx1);
						long y = (ly2 - pY) * lh / (ly2 - ly1);
						
						// measure(0, 0) asks for the popup's natural size. The padding Rect is
						// new, so all of its terms are zero.
						popup.measure(0, 0);
						Rect padding = new Rect();
						x -= (popup.getMeasuredWidth() + padding.left + padding.right) / 2;
						// Moves the popup up by the marker height plus its own height so it sits
						// above the marker.
						y -= item.getMarker(0).getMinimumHeight() + popup.getMeasuredHeight() + padding.top + padding.bottom;
						WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
						// Adds the view's offset within the window, plus fixed dip nudges of 16
						// right and 24 up, because the dialog is positioned from the window's
						// top-left corner.
						wmlp.x = (int) x + getRelativeLeft(PoiMapView.this) + (int) (16 * Global.getDipMultiplier());
						wmlp.y = (int) y + getRelativeTop(PoiMapView.this) - (int) (24 * Global.getDipMultiplier());
						wmlp.gravity = Gravity.TOP | Gravity.LEFT;
						dialog.setContentView(popup);
						dialog.show();
						return true;
					}

					@Override
					public boolean onItemLongPress(final int index, final OverlayItem item) {
						return false;
					}
				}, new DefaultResourceProxyImpl(getContext()));

		getOverlays().add(mMarkerOverlay);
		invalidate();
	}

	/**
	 * Adds up getLeft() at each level until the parent is the root view. Each parent along the way
	 * is cast to View.
	 */
	private int getRelativeLeft(View myView) {
		int left;
		if (myView.getParent() == myView.getRootView())
			left = myView.getLeft();
		else
			left = myView.getLeft() + getRelativeLeft((View) myView.getParent());
		return left;
	}

	/**
	 * Works the same way as getRelativeLeft, but with getTop().
	 */
	private int getRelativeTop(View myView) {
		int top;
		if (myView.getParent() == myView.getRootView())
			top = myView.getTop();
		else
			top = myView.getTop() + getRelativeTop((View) myView.getParent());
		return top;
	}

	/**
	 * Every scroll is clamped to the border box for the current zoom, and the box is recomputed
	 * only when the zoom level has changed since the last scroll.
	 */
	@Override
	public void scrollTo(int x, int y) {
		final int zoom = getZoomLevel();
		if (zoom != mLastZoomLevel) {
			mLastZoomLevel = zoom;
			countBorders(zoom);
		}
		if (x < mRealBorders.left) {
			x = mRealBorders.left;
		}
		if (y < mRealBorders.top) {
			y = mRealBorders.top;
		}
		if (x > mRealBorders.right) {
			x = mRealBorders.right;
		}
		if (y > mRealBorders.bottom) {
			y = mRealBorders.bottom;
		}
		super.scrollTo(x, y);
	}

	private void countBorders(int zoom) {
		mRealBorders.left = countBorder(mBorders.left, zoom);
		mRealBorders.top = countBorder(mBorders.top, zoom);
		mRealBorders.right = countBorder(mBorders.right, zoom);
		mRealBorders.bottom = countBorder(mBorders.bottom, zoom);
	}

	// Scales a border given for zoom level 15 to the given zoom level
	private int countBorder(int x, int zoom) {
		// With zoom 13, a border of 1000 becomes 250; with zoom 16 it becomes 2000. Shifting right
		// rounds negative values toward negative infinity.
		if (zoom < 15) {
			for (int i = zoom; i < 15; i++) {
				x = x >> 1;
			}
		} else if (zoom > 15) {
			for (int i = zoom; i > 15; i--) {
				x = x << 1;
			}
		}
		return x;
	}

	private Drawable mPopup;
	private boolean mNoMarkerTap;
	private int mLastZoomLevel;

	/**
	 * Redraws the markers first, even when the fix is outside the map. The comparisons treat
	 * border 0 as the maximum latitude, 1 as the minimum longitude, 2 as the minimum latitude and
	 * 3 as the maximum longitude.
	 */
	public boolean gotoMyLocation() {
		Location location = Global.locationChecker.getLocation();
		if (location == null) {
			return false;
		}
		refreshMy();
		if (location.getLatitude() > ((TheDb) Global.db).getBorder(0)
				|| location.getLongitude() < ((TheDb) Global.db).getBorder(1)
				|| location.getLatitude() < ((TheDb) Global.db).getBorder(2)
				|| location.getLongitude() > ((TheDb) Global.db).getBorder(3)) {
			mScreen.toastMessage(R.string.error_location_outside_map);
			return false;
		}
		// Animates the map centre to the fix, converted to microdegrees.
		getController().animateTo((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6), MapController.AnimationType.EXPONENTIALDECELERATING);
		return true;
	}

	/**
	 * While this is true, taps on markers open no popup.
	 */
	public void noMarkerTap(boolean b) {
		mNoMarkerTap = b;
	}
}
