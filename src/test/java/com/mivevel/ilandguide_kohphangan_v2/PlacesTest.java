/*
 * Tests the places section under Robolectric with native graphics, so the screenshots and map
 * tiles are really drawn. Each test starts a server and stores "first_start" as false.
 * launchToPlaces then opens Main on the place-list container. The helpers read rows by building
 * each adapter view afresh, click rows or views, and then advance the main looper. Map checks walk
 * the map's icon overlays to list marker uids or to tap one by its screen position. favouriteFlag
 * and assetTile read the app database and the packaged tile database directly, so the tests can
 * check stored state and not only views.
 */
package com.mivevel.ilandguide_kohphangan_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivevel.ilandguide_kohphangan_v2.widget.PoiMapView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ds.framework.Global;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.ScreenGroup;

/** Places: the list, search, the place page, favourites and the map, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlacesTest {
	private HttpServer mServer;
	/**
	 * Kept so backFromTheStartedApp can drive the activity through its lifecycle.
	 */
	private ActivityController<Main> mController;
	private Main mMain;

	@Before
	public void setUp() throws Exception {
		mServer = Host.startWithServer(Host.SERVER_DATA);
		// past the tutorial: the launch goes start ad → place list
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("first_start", false).commit();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	@Test
	public void placesAreGroupedByCategoryAndSortedByNameOrByDistance() throws Exception {
		AbsScreen places = launchToPlaces();
		ListView list = list(places);
		// Writes a picture of the list for visual checks; nothing is asserted on it.
		Host.writeScreenshot(mMain, new File("target/places-list.png"));
		// One header per category, in this order.
		assertEquals(Arrays.asList("Accommodation", "Activities", "Rental", "Restaurants"), headers(list));
		assertEquals(Arrays.asList("Palm Garden Resort", "Sunset Bungalows"), names(list).subList(0, 2));

		// Switches to distance order; the two sort buttons swap visibility.
		click(places, R.id.btn_km);
		// the host's location is nearer to Sunset Bungalows
		assertEquals(Arrays.asList("Sunset Bungalows", "Palm Garden Resort"), names(list(places)).subList(0, 2));
		assertEquals(View.VISIBLE, places.findViewById(R.id.btn_abc).getVisibility());
		assertEquals(View.GONE, places.findViewById(R.id.btn_km).getVisibility());

		// While sorting by distance, a new location re-sorts the list once the looper has run.
		Host.moveTo(9.7725, 100.0695);
		idle(500);
		assertEquals(Arrays.asList("Palm Garden Resort", "Sunset Bungalows"), names(list(places)).subList(0, 2));

		click(places, R.id.btn_abc);
		// After switching back to name order, moving no longer changes the order.
		Host.moveTo(9.7480, 99.9720);
		idle(500);
		assertEquals(Arrays.asList("Palm Garden Resort", "Sunset Bungalows"), names(list(places)).subList(0, 2));
	}

	@Test
	public void withNoPlacesTheListShowsTheNoDataPicture() {
		// Offline before launch, so no places arrive: the list is hidden, the no-data picture
		// shows and an error dialog appears.
		Host.setConnected(false);
		AbsScreen places = launchToPlaces();
		ImageView noData = (ImageView) places.findViewById(R.id.container_left).findViewById(R.id.iv_no_favorite);
		assertEquals(View.VISIBLE, noData.getVisibility());
		assertEquals(R.drawable.no_data, shadowOf(noData.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, list(places).getVisibility());
		assertEquals(mMain.getString(R.string.error_no_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void searchByCategoryAndTypeFiltersTheListAndAllPlacesResetsIt() {
		AbsScreen places = launchToPlaces();
		click(places, R.id.btn_search);
		ListView options = (ListView) search(places).findViewById(R.id.lv_options);
		assertEquals(Arrays.asList("All Places", "Accommodation", "Activities", "Rental", "Restaurants"), texts(options, R.id.tv_name));

		clickRow(options, "Accommodation");
		ViewGroup types = (ViewGroup) search(places).findViewById(R.id.container_with_without_options);
		// Three type rows; the third (index 2) is Resort.
		assertEquals(3, types.getChildCount());
		View resort = types.getChildAt(2);
		assertEquals("Resort", ((TextView) resort.findViewById(R.id.label)).getText().toString());
		resort.performClick();
		idle(1500);
		assertEquals(Arrays.asList("Palm Garden Resort"), names(list(places)));
		// A header icon shows while a search filter is active.
		assertEquals(View.VISIBLE, places.findViewById(R.id.iv_header_searching).getVisibility());

		click(places, R.id.btn_search);
		// an approved search reopens on its category: back to the categories, then All Places
		back();
		idle(1000);
		clickRow((ListView) search(places).findViewById(R.id.lv_options), "All Places");
		idle(1500);
		// Resetting to All Places lists all 8 places.
		assertEquals(8, names(list(places)).size());
	}

	@Test
	public void searchByTextOpensTheFoundPlace() {
		AbsScreen places = launchToPlaces();
		click(places, R.id.btn_search);
		((EditText) search(places).findViewById(R.id.et_search)).setText("reef");
		idle(1000);
		ListView found = (ListView) search(places).findViewById(R.id.lv_list);
		assertEquals(Arrays.asList("Blue Reef Divers"), texts(found, R.id.tv_name));
		// a category's name finds the places of that category or subcategory
		((EditText) search(places).findViewById(R.id.et_search)).setText("activities");
		idle(1000);
		// A category's name matches places in that category or a subcategory, in this order.
		assertEquals(Arrays.asList("Blue Reef Divers", "Jungle Yoga Retreat", "Bottle Beach Boats"), texts(found, R.id.tv_name));
		clickRow(found, "Blue Reef Divers");
		Host.waitForScreen(mMain, "poi_entry");
		assertEquals("Blue Reef Divers", text(screen("poi_entry"), R.id.tv_name));

		back();
		Host.waitForScreen(mMain, "poi_list_container");
		click(places, R.id.btn_search);
		((EditText) search(places).findViewById(R.id.et_search)).setText("");
		idle(1000);
		clickRow((ListView) search(places).findViewById(R.id.lv_options), "Restaurants");
		((EditText) search(places).findViewById(R.id.et_subsearch)).setText("pier");
		ListView sublist = (ListView) search(places).findViewById(R.id.lv_sublist);
		assertEquals(Arrays.asList("Pier Kitchen"), texts(sublist, R.id.tv_name));
		// The sublist has no header, so position 0 is the single match.
		sublist.performItemClick(null, 0, 0);
		Host.waitForScreen(mMain, "poi_entry");
		assertEquals("Pier Kitchen", text(screen("poi_entry"), R.id.tv_name));
	}

	@Test
	public void thePlacePageShowsThePlaceAndItsContactsStartTheirApps() throws Exception {
		AbsScreen places = launchToPlaces();
		clickRow(list(places), "Palm Garden Resort");
		Host.waitForScreen(mMain, "poi_entry");
		AbsScreen page = screen("poi_entry");
		Host.writeScreenshot(mMain, new File("target/places-entry.png"));
		assertEquals("Palm Garden Resort", text(page, R.id.tv_header));
		assertEquals("Resort", text(page, R.id.tv_subcategory));
		// The quality and crowd ratings are drawn from the star drawables, checked by resource id.
		assertEquals(R.drawable.stars_3, resId((ImageView) page.findViewById(R.id.iv_quality)));
		assertEquals(R.drawable.stars_2, resId((ImageView) page.findViewById(R.id.iv_crowd)));
		assertEquals(Arrays.asList("Beach barbecue"), rowTexts(page.findViewById(R.id.lv_events)));
		assertEquals(Arrays.asList("Low season rate"), rowTexts(page.findViewById(R.id.lv_promotions)));

		click(page, R.id.container_contact_email);
		// The email contact starts a chooser; the SEND intent is inside it under EXTRA_INTENT.
		Intent email = backFromTheStartedApp("poi_entry");
		Intent send = email.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("info@palmgarden.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(page, R.id.container_contact_phone);
		Intent dial = backFromTheStartedApp("poi_entry");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+66 77 000 102", dial.getData().toString());
		click(page, R.id.container_contact_website);
		Intent web = backFromTheStartedApp("poi_entry");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.palmgarden.example", web.getData().toString());

		click(page, R.id.container_contact_address);
		// The address opens the map on this place: its own marker 102 and one with uid -1.
		Host.waitForScreen(mMain, "map");
		assertEquals("Palm Garden Resort", text(screen("map"), R.id.tv_header));
		assertEquals(Arrays.asList("102", "-1"), markers(screen("map")));
	}

	@Test
	public void aMarkedPlaceIsListedInFavouritesWithoutSortButtons() {
		AbsScreen places = launchToPlaces();
		clickRow(list(places), "Palm Garden Resort");
		Host.waitForScreen(mMain, "poi_entry");
		AbsScreen page = screen("poi_entry");
		click(page, R.id.btn_favorite);
		assertEquals(R.drawable.flag_favorite, resId((ImageView) page.findViewById(R.id.btn_favorite)));
		// The flag is read from the poi table, so the tap must have been stored, not just drawn.
		assertEquals(1, favouriteFlag(102));

		shadowOf(mMain).clickMenuItem(R.id.menu_more);
		Host.waitForScreen(mMain, "more");
		click(screen("more"), R.id.container_favorites);
		Host.waitForScreen(mMain, "more_favorites");
		AbsScreen favourites = screen("more_favorites");
		assertEquals(Arrays.asList("Palm Garden Resort"), names(list(favourites)));
		// The favourites list hides both sort buttons.
		assertEquals(View.GONE, favourites.findViewById(R.id.btn_km).getVisibility());
		assertEquals(View.GONE, favourites.findViewById(R.id.btn_abc).getVisibility());

		clickRow(list(favourites), "Palm Garden Resort");
		Host.waitForScreen(mMain, "poi_entry");
		click(screen("poi_entry"), R.id.btn_favorite);
		// Unmarking clears the stored flag; back on favourites the empty-list picture shows.
		assertEquals(0, favouriteFlag(102));
		back();
		Host.waitForScreen(mMain, "more_favorites");
		ImageView empty = (ImageView) favourites.findViewById(R.id.container_left).findViewById(R.id.iv_no_favorite);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(R.drawable.no_favorite, resId(empty));
	}

	@Test
	public void theMapDrawsTheTileDatabaseAndAMarkerPerPlaceWhosePopupOpensIt() throws Exception {
		AbsScreen places = launchToPlaces();
		click(places, R.id.btn_top_right);
		PoiMapView map = (PoiMapView) places.findViewById(R.id.container_right).findViewById(R.id.mv_map);
		List<String> uids = markers(places);
		// 9 markers: one for each of the 8 places plus one with uid -1.
		assertEquals(9, uids.size());
		assertTrue(uids.containsAll(Arrays.asList("101", "108", "-1")));

		// the tile under the map's centre comes from tiles.db (zoom 11, x 1592, y 968)
		MapTile tile = new MapTile(11, 1592, 968);
		// Tiles load in the background, so this polls for up to 10 s.
		Host.idleUntil(() -> map.getTileProvider().getMapTile(tile) != null, 10000);
		Bitmap drawn = ((BitmapDrawable) map.getTileProvider().getMapTile(tile)).getBitmap();
		// MapTile takes (zoom, x, y) while assetTile takes (zoom, row, col), so y 968 is the row
		// and x 1592 the column. One pixel at (128, 128) is compared.
		assertEquals(assetTile(11, 968, 1592).getPixel(128, 128), drawn.getPixel(128, 128));
		idle(1500);
		// Forces a redraw so the screenshot has the loaded tiles.
		map.invalidate();
		Host.writeScreenshot(mMain, new File("target/places-map.png"));

		// the tiles reach from zoom 11 to 16: no zooming out from 11
		click(places, R.id.btn_zoom_out);
		// Zoom 11 is the lowest level with tiles, so zooming out stays at 11; zooming in gives 12.
		assertEquals(11, map.getZoomLevel());
		click(places, R.id.btn_zoom_in);
		assertEquals(12, map.getZoomLevel());

		// A location far outside the tiles makes my-location show a toast instead of moving.
		Host.moveTo(13.75, 100.50);
		click(places, R.id.btn_myloc);
		assertEquals(mMain.getString(R.string.error_location_outside_map), ShadowToast.getTextOfLatestToast());

		tapMarker(map, "102");
		Dialog popup = ShadowDialog.getLatestDialog();
		// The popup's first content view is the place name; clicking it opens the place page.
		View content = ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Palm Garden Resort", ((TextView) content).getText().toString());
		content.performClick();
		Host.waitForScreen(mMain, "poi_entry");
		assertEquals("Palm Garden Resort", text(screen("poi_entry"), R.id.tv_name));
	}

	// ---------------------------------------------------------------- helpers

	private AbsScreen launchToPlaces() {
		mController = Host.launch();
		mMain = mController.get();
		Host.waitForScreen(mMain, "poi_list_container");
		return screen("poi_list_container");
	}

	/** The started app takes the foreground, and the user comes back: the intent it was started with. */
	private Intent backFromTheStartedApp(String screen) {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		// Pause, stop, restart and resume, as when the user comes back from another app; this
		// starts no new activity.
		mController.pause().stop().restart().resume();
		Host.waitForScreen(mMain, screen);
		return started;
	}

	private AbsScreen screen(String id) {
		// The screen is looked up by id inside Main's screen group.
		return ((ScreenGroup) mMain.getScreen()).findScreen(id);
	}

	/**
	 * Each pass advances the looper clock by 50 ms and sleeps at least 10 ms of real time.
	 * idle(1000) therefore moves the looper on by up to about 5 s, which covers delayed posts.
	 */
	private static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Every click is followed by a second of idling, so callers see its results.
	 */
	private static void click(AbsScreen screen, int id) {
		screen.findViewById(id).performClick();
		idle(1000);
	}

	private void back() {
		// Does not wait; callers wait for the screen they expect.
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static ListView list(AbsScreen container) {
		// The list lives in the left container; the map is in the right one.
		return (ListView) container.findViewById(R.id.container_left).findViewById(R.id.lv_list);
	}

	private static View search(AbsScreen container) {
		return container.findViewById(R.id.container_search);
	}

	private static String text(AbsScreen screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int resId(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The texts of one view of each row the list's adapter gives, in order. */
	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		if (adapter == null) {
			return texts;
		}
		// Views are built afresh with getView(i, null, list), so rows not on screen count too;
		// header and footer positions are skipped.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static List<String> rowTexts(View miniList) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) miniList).getChildCount(); i++) {
			texts.add(((TextView) ((ViewGroup) miniList).getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
		}
		return texts;
	}

	private static List<String> names(ListView list) {
		return texts(list, R.id.tv_name);
	}

	private static List<String> headers(ListView list) {
		List<String> headers = new ArrayList<>();
		// A row carries a category title only when its header part is visible. Here position 0 is
		// the first data row, as the lists read this way have no header views.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.container_row_header).getVisibility() == View.VISIBLE) {
				headers.add(((TextView) row.findViewById(R.id.tv_header)).getText().toString());
			}
		}
		return headers;
	}

	/** Taps the row as the user does: a row with its own click listener, else the list's item click. */
	private static void clickRow(ListView list, String name) {
		// A name that is not listed gives indexOf -1, a position below the header count, so the
		// assert fails with the name as its message.
		int position = list.getHeaderViewsCount() + texts(list, R.id.tv_name).indexOf(name);
		assertTrue(name, position >= list.getHeaderViewsCount());
		// A fresh row view: clicking it runs the listener the adapter set on it.
		View row = list.getAdapter().getView(position, null, list);
		if (row.hasOnClickListeners()) {
			row.performClick();
		} else {
			list.performItemClick(row, position, list.getAdapter().getItemId(position));
		}
		idle(1000);
	}

	private static List<String> markers(AbsScreen screen) {
		PoiMapView map = (PoiMapView) screen.findViewById(R.id.mv_map);
		List<String> uids = new ArrayList<>();
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof ItemizedIconOverlay) {
				ItemizedIconOverlay<?> items = (ItemizedIconOverlay<?>) overlay;
				for (int i = 0; i < items.size(); i++) {
					uids.add(((OverlayItem) items.getItem(i)).mUid);
				}
			}
		}
		return uids;
	}

	private static void tapMarker(PoiMapView map, String uid) {
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof ItemizedIconOverlay) {
				ItemizedIconOverlay<?> items = (ItemizedIconOverlay<?>) overlay;
				for (int i = 0; i < items.size(); i++) {
					OverlayItem item = (OverlayItem) items.getItem(i);
					if (uid.equals(item.mUid)) {
						// The point is projected to map pixels and then made relative to the view
						// by subtracting the map-pixel position of the view's top-left corner.
						Point at = map.getProjection().toPixels(item.getPoint(), null);
						Point origin = map.getProjection().fromMapPixels(0, 0, null);
						float x = at.x - origin.x;
						// The tap is raised by half the marker's height, aiming at the icon's
						// middle when it is drawn above its point.
						float y = at.y - origin.y - item.getMarker(0).getIntrinsicHeight() / 2f;
						long now = SystemClock.uptimeMillis();
						// A down and an up 50 ms apart make a tap through the map's own touch
						// handling.
						map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
						map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
						idle(500);
						return;
					}
				}
			}
		}
		// No overlay holds the uid.
		throw new AssertionError("no marker " + uid);
	}

	private static int favouriteFlag(int poiId) {
		// The cursor is closed by try-with-resources. A missing row leaves it empty, and getInt
		// then throws.
		try (Cursor c = Global.db.getReadableDatabase().rawQuery("SELECT is_favorite FROM poi WHERE id=" + poiId, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private static Bitmap assetTile(int zoom, int row, int col) {
		// Opened read-only from the source tree relative to the working directory, and closed in
		// finally.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File("src/main/assets/tiles.db").getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT image FROM tiles WHERE zoom=" + zoom + " AND row=" + row + " AND col=" + col, null)) {
			// Fails if no tile is stored for that zoom, row and column.
			assertTrue(c.moveToFirst());
			byte[] png = c.getBlob(0);
			Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
			assertNotNull(bitmap);
			return bitmap;
		} finally {
			db.close();
		}
	}
}
