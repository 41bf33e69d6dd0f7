/*
 * Tests the data sync that Main runs on start, against an HttpServer serving a per-test copy of
 * the server data, which a test edits between a start and a restart. start launches Main and waits
 * for the Tutorial screen. restart waits past the stored last-update second, takes the activity
 * down, begins a new process through Host and starts again. Results are read straight from
 * Global.db through rows and count, and from the updater's last-update preference. The tests also
 * read texts and views caught on the splash by lifecycle callbacks registered before the start.
 */
package com.mivevel.ilandguide_kohphangan_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevel.ilandguide_kohphangan_v2.vos.Currencies;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import ds.framework.Global;
import ds.framework.io.ImageLoader;

/**
 * The background jobs of Main.initialize() against the stand-in server, which serves a copy of
 * its data that a test may change between two starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private File mData;
	private HttpServer mServer;
	/**
	 * Set by start and used by restart to take the running activity down.
	 */
	private ActivityController<Main> mController;

	@Before
	public void setUp() throws Exception {
		mData = Host.copyOfServerData();
		mServer = Host.startWithServer(mData);
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	@Test
	public void firstRunLoadsTheWholeDataSetShowingItsProgress() {
		// Registered before start, so the watcher is on the splash's loading text from its first
		// change.
		List<String> texts = recordSplashTexts();
		Main main = start();

		assertEquals(8, count("SELECT COUNT(*) FROM poi"));
		assertEquals(0, count("SELECT COUNT(*) FROM poi WHERE id=109"));
		assertEquals(9, count("SELECT COUNT(*) FROM event_date"));
		assertEquals(27, count("SELECT COUNT(*) FROM pictures"));
		// The last update is kept in seconds. It must lie within 600 s of now, which shows this
		// start set it.
		long now = System.currentTimeMillis() / 1000;
		assertTrue(Math.abs(now - lastUpdate()) < 600);
		// "Loading data" shows after the splash's minimum time, before or after the rest
		texts.remove(main.getString(R.string.splash_loading));
		assertEquals(List.of(main.getString(R.string.splash_loading_currencies), main.getString(R.string.splash_loading_images),
				main.getString(R.string.splash_creating_search_tables)), texts);
	}

	@Test
	public void aLaterStartInsertsAndDeletesTheRowsChangedSince() throws IOException {
		start();
		int since = lastUpdate();
		assertTrue(ImageLoader.hasImage(Global.settings.imagesUrl + "101_poi_0.png"));
		// Each .rows line is a stamp, a space and a JSON row, and a deleted.rows line is a stamp,
		// a table and an id. Stamping them one second past the last update makes the next start
		// take them as changed since.
		append("tables/poi.rows", (since + 1) + " " + poiRow(107, 110, "Night Market Stalls"));
		append("deleted.rows", (since + 1) + " poi 108\n" + (since + 1) + " pictures 11");

		restart();
		assertEquals("Night Market Stalls", rows("SELECT name FROM poi WHERE id=110"));
		assertEquals(0, count("SELECT COUNT(*) FROM poi WHERE id=108"));
		// The count stays at 8 because one place (110) was added and one (108) removed.
		assertEquals(8, count("SELECT COUNT(*) FROM poi"));
		// pictures 11 is 101_poi_0.png: its picture row and its file go with it
		assertEquals(0, count("SELECT COUNT(*) FROM pictures WHERE id=11"));
		assertEquals(0, count("SELECT COUNT(*) FROM picture WHERE poi_id=101 AND pos=0"));
		assertEquals(1, count("SELECT COUNT(*) FROM picture WHERE poi_id=101 AND pos=1"));
		assertFalse(ImageLoader.hasImage(Global.settings.imagesUrl + "101_poi_0.png"));
		assertTrue(ImageLoader.hasImage(Global.settings.imagesUrl + "101_poi_1.png"));
		assertTrue(lastUpdate() > since);
	}

	@Test
	public void aNewDataSetIsLoadedAfresh() throws IOException {
		start();
		// The local database is altered so that a full reload shows: poi 101 is removed and 999 is
		// added.
		exec("DELETE FROM poi WHERE id=101");
		exec("INSERT INTO poi (id, name) VALUES (999, 'Not in the new data set')");
		// A created time one second past the last update marks the served data set as newer than
		// the one held.
		Files.writeString(new File(mData, "created").toPath(), String.valueOf(lastUpdate() + 1));

		restart();
		assertEquals(1, count("SELECT COUNT(*) FROM poi WHERE id=101"));
		assertEquals(0, count("SELECT COUNT(*) FROM poi WHERE id=999"));
		assertEquals(8, count("SELECT COUNT(*) FROM poi"));
	}

	@Test
	public void withoutAConnectionTheDataHeldStays() {
		start();
		int since = lastUpdate();
		// This row would vanish in a rebuild of the search tables.
		exec("INSERT INTO search_type (category_id, name) VALUES (1, 'Kept')");

		// With Host reporting no connection, the restart must keep the 8 places, all 27 uploaded
		// pictures, the last update and the 10 currencies held.
		Host.setConnected(false);
		Main main = restart();
		assertEquals(8, count("SELECT COUNT(*) FROM poi"));
		assertEquals(27, count("SELECT COUNT(*) FROM pictures WHERE uploaded=1"));
		assertEquals(since, lastUpdate());
		// the last update did not change, so the search tables are not rebuilt
		assertEquals(1, count("SELECT COUNT(*) FROM search_type WHERE name='Kept'"));
		assertEquals(10, main.getCurrencies().size());
	}

	@Test
	public void picturesAreDownloadedAndLinkedToTheirRowsByName() throws IOException {
		// the rows name no pictures: only the downloaded files link them
		for (File f : new File(mData, "tables").listFiles()) {
			String rows = Files.readString(f.toPath());
			// Empties every icon, cat_defpic, type_defpic and picture value, and $1 keeps the
			// field name: "icon":"a.png" becomes "icon":"".
			Files.writeString(f.toPath(), rows.replaceAll("\"(icon|cat_defpic|type_defpic|picture)\":\"[^\"]*\"", "\"$1\":\"\""));
		}
		new File(mData, "tables/picture.rows").delete();
		// A one-element array lets the lambda hand the splash's image_counter view back for the
		// check after start.
		View[] bar = new View[1];
		onSplash(a -> bar[0] = a.findViewById(R.id.image_counter));
		start();

		assertEquals(27, count("SELECT COUNT(*) FROM pictures WHERE uploaded=1"));
		assertTrue(ImageLoader.hasImage(Global.settings.imagesUrl + "fad_2_1.png"));
		// Each entry is poi_id, pos, main: poi 101 has pictures at positions 0 and 1 with 0 as
		// main, and 105 likewise.
		assertEquals("101 0 1,101 1 0,102 0 1,103 0 1,105 0 1,105 1 0,106 0 1,107 0 1",
				rows("SELECT poi_id || ' ' || pos || ' ' || main FROM picture ORDER BY poi_id, pos"));
		assertEquals("0_promotion_1.png", rows("SELECT picture FROM promotion WHERE id=1"));
		assertEquals("0_event_4.png", rows("SELECT picture FROM event WHERE id=4"));
		assertEquals("1_icon_category.png", rows("SELECT icon FROM category_or_type WHERE id=1"));
		assertEquals("102_icon_poicategoryspec.png", rows("SELECT icon FROM poi WHERE id=102"));
		assertEquals("2_default.png", rows("SELECT cat_defpic FROM category_or_type WHERE id=2"));
		assertEquals("9_defaulttype.png", rows("SELECT type_defpic FROM category_or_type WHERE id=9"));
		assertEquals("3_article.png", rows("SELECT picture FROM useful_info WHERE id=3"));
		// the progress bar ends full
		assertEquals((int) (152 * Global.getDipMultiplier()), bar[0].getLayoutParams().width);
	}

	@Test
	public void withImageDownloadOffOnlyIconsAreFetched() {
		// commit writes synchronously, so the preference is in place before Main starts.
		prefs().edit().putBoolean("image download", false).commit();
		start();

		// Only the poi-specific icon and the four category icons are marked uploaded.
		assertEquals("102_icon_poicategoryspec.png,1_icon_category.png,2_icon_category.png,3_icon_category.png,4_icon_category.png",
				rows("SELECT name FROM pictures WHERE uploaded=1 ORDER BY name"));
		assertFalse(ImageLoader.hasImage(Global.settings.imagesUrl + "101_poi_0.png"));
	}

	@Test
	public void currencyRatesAreParsedCachedAndUsedWhenTheFeedIsUnreachable() {
		Main main = start();
		Currencies rates = main.getCurrencies();
		assertEquals(10, rates.size());
		assertEquals("United States Dollar", rates.get(0).name);
		assertEquals(0.0283, rates.get(0).rate, 1e-9);
		assertEquals("Lao Kip", rates.get(9).name);
		assertEquals(1234.5, rates.get(9).rate, 1e-9);
		// The parsed rates are cached here, and the second half of the test relies on that cache.
		assertNotNull(prefs().getString("saved_currencies", null));

		// Without rates.txt the rates fetch fails on the restart. The splash must show the error
		// text while the 10 cached rates, Lao Kip at 1234.5 among them, are still served.
		new File(mData, "rates.txt").delete();
		List<String> texts = recordSplashTexts();
		main = restart();
		assertTrue(texts.contains(main.getString(R.string.error_loading_currencies)));
		assertEquals(10, main.getCurrencies().size());
		assertEquals(1234.5, main.getCurrencies().get(9).rate, 1e-9);
	}

	@Test
	public void searchTablesAreRebuiltFromThePlacesWhenTheLastUpdateChanged() throws IOException {
		start();
		assertEquals("Bungalow,Resort", rows("SELECT name FROM search_type WHERE category_id=1 ORDER BY name"));
		assertEquals("Sea view,Vegetarian,Wifi", rows("SELECT name FROM search_yesno WHERE category_id=2 ORDER BY name"));
		assertEquals("1,2,3,4", rows("SELECT id FROM search_category ORDER BY id"));
		int since = lastUpdate();
		// Stale is inserted by hand, and its absence after the restart shows search_type was
		// rebuilt, not added to.
		exec("INSERT INTO search_type (category_id, name) VALUES (1, 'Stale')");
		append("tables/category_or_type.rows", (since + 1) + " {\"id\":13,\"name\":\"Markets\",\"yesnos\":\"\",\"icon\":\"\",\"cat_defpic\":\"\",\"type_defpic\":\"\"}");
		// Poi 111 copies poi 107 but moves to category 13, type 7, with new yes/no values.
		// String.replace leaves the row as it is if a text is not found, so only the asserts after
		// the restart catch a changed data file.
		append("tables/poi.rows", (since + 1) + " " + poiRow(107, 111, "Night Market").replace("\"category\":4,\"category_type1\":11", "\"category\":13,\"category_type1\":7")
				.replace("\"yesno\":\"Helmet, Insurance\"", "\"yesno\":\"Cash only, Parking\""));

		restart();
		assertEquals("Bungalow,Resort", rows("SELECT name FROM search_type WHERE category_id=1 ORDER BY name"));
		assertEquals("Thai food", rows("SELECT name FROM search_type WHERE category_id=13"));
		assertEquals("Cash only,Parking", rows("SELECT name FROM search_yesno WHERE category_id=13 ORDER BY name"));
		// Night Market has a price rating only
		assertEquals("Markets 1 0 0", rows("SELECT name || ' ' || has_price || ' ' || has_quality || ' ' || has_crowd FROM search_category WHERE id=13"));
	}

	@Test
	public void theScreenShownIsRefreshedWhenTheConnectionReturns() {
		// With first_start false the test waits for the place list rather than the Tutorial.
		prefs().edit().putBoolean("first_start", false).commit();
		mController = Host.launch();
		Main main = mController.get();
		Host.waitForScreen(main, "poi_list_container");
		// Names change only in the database, so the list keeps showing the old ones until
		// something reloads it.
		exec("UPDATE poi SET name = 'Renamed ' || id");
		assertTrue(shownNames(main).stream().noneMatch(n -> n.startsWith("Renamed")));

		// A drop followed by a return of the connection is what must bring the refresh.
		connectivityChanges(false);
		connectivityChanges(true);
		List<String> names = shownNames(main);
		assertFalse(names.isEmpty());
		assertTrue(names.toString(), names.stream().allMatch(n -> n.startsWith("Renamed")));
	}

	private Main start() {
		// Every call, restarts included, waits for the Tutorial screen, so the tests read the
		// database only after Main reaches it.
		mController = Host.launch();
		Main main = mController.get();
		Host.waitForScreen(main, "Tutorial");
		return main;
	}

	/** The app is closed and started again in a new process. */
	private Main restart() {
		// the server stamps its answers in seconds: the next one comes after the changes made now
		while (System.currentTimeMillis() / 1000 <= lastUpdate() + 1) {
			try {
				// The wait sleeps in 100 ms steps. An interrupt becomes an AssertionError, so the
				// test fails rather than going on early.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// The old activity is taken down in lifecycle order before Host.newProcess is called and a
		// fresh Main is launched.
		mController.pause().stop().destroy();
		Host.newProcess();
		return start();
	}

	private static void connectivityChanges(boolean connected) {
		// Host's connected state is set before the broadcast, so receivers of CONNECTIVITY_ACTION
		// see the new state.
		Host.setConnected(connected);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idleUntil(() -> true, 0);
	}

	/** Runs the action on the splash of the next start, when it shows. */
	private static void onSplash(Consumer<Activity> action) {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPostResumed(Activity activity) {
				// Unregistering first means only the first activity resumed after registration
				// gets the action, and the tests rely on that being the splash.
				RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(this);
				action.accept(activity);
			}

			// The remaining callbacks are required by the interface and do nothing.
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	/** The texts the splash of the next start shows after its first, each change once. */
	private static List<String> recordSplashTexts() {
		final List<String> texts = new ArrayList<>();
		onSplash(a -> ((TextView) a.findViewById(R.id.loading)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A repeat of the last recorded text is skipped, so one message set twice is kept
				// once.
				if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString())) {
					texts.add(s.toString());
				}
			}
		}));
		// The list is empty when returned and fills while the next start runs, so callers read it
		// only after start returns.
		return texts;
	}

	/** The place names the list rows show. */
	private static List<String> shownNames(Main main) {
		List<String> names = new ArrayList<>();
		collectNames(main.getWindow().getDecorView(), names);
		return names;
	}

	private static void collectNames(View v, List<String> names) {
		// isShown leaves out tv_name views that are hidden or inside hidden parents.
		if (v.getId() == R.id.tv_name && v.isShown()) {
			names.add(((TextView) v).getText().toString());
		}
		// Walks the tree depth-first from the decor view, visiting every child.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectNames(((ViewGroup) v).getChildAt(i), names);
			}
		}
	}

	private String poiRow(int copyOf, int id, String name) throws IOException {
		for (String line : Files.readAllLines(new File(mData, "tables/poi.rows").toPath())) {
			// Uses the first line holding the copied id, and substring from '{' drops the stamp.
			// For example, poiRow(107, 110, "Night Market Stalls") returns row 107 with its id and
			// name replaced.
			if (line.contains("{\"id\":" + copyOf + ",")) {
				return line.substring(line.indexOf('{')).replaceFirst("\"id\":\\d+,\"name\":\"[^\"]*\"", "\"id\":" + id + ",\"name\":\"" + name + "\"");
			}
		}
		throw new AssertionError("no poi " + copyOf);
	}

	private void append(String file, String lines) throws IOException {
		// Newlines on both sides keep the added lines apart even if the file lacks a final
		// newline. This may leave empty lines.
		Files.writeString(new File(mData, file).toPath(), "\n" + lines + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static int lastUpdate() {
		// Returns 0 when the updater has stored no time.
		return prefs().getInt("updater - last_update", 0);
	}

	private static void exec(String sql) {
		Global.db.getWritableDatabase().execSQL(sql);
	}

	private static int count(String sql) {
		// Expects one row holding an integer, because several rows would be joined by commas and
		// fail to parse.
		return Integer.parseInt(rows(sql));
	}

	/** The first column of the rows, joined by commas. */
	private static String rows(String sql) {
		List<String> values = new ArrayList<>();
		try (Cursor c = Global.db.getReadableDatabase().rawQuery(sql, null)) {
			while (c.moveToNext()) {
				// A NULL column gives null, which String.join writes as "null".
				values.add(c.getString(0));
			}
		}
		return String.join(",", values);
	}
}
