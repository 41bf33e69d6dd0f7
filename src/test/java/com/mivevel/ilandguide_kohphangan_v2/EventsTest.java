/*
 * Drives the whole app under Robolectric against a local GuideServer. Each test starts a fresh
 * process, opens a list from the options menu, reads its rows as the user sees them, and clicks
 * rows to reach the entry pages. start must run before the helpers, which all use mMain; tearDown
 * stops the server that start made. A test that needs other event dates writes them into a copy of
 * the server data.
 */
package com.mivevel.ilandguide_kohphangan_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Events, promotions and activities (options menu), their entry pages and their search pane. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	private HttpServer mServer;
	private Main mMain;

	/** Starts the app on the place list (tutorial seen before) against the server's data. */
	private void start(File data) throws Exception {
		mServer = Host.startWithServer(data);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("first_start", false).commit();
		// Main is launched only after the preference is written; the test then waits until the
		// place list shows.
		mMain = Host.launch().get();
		Host.waitForScreen(mMain, "poi_list_container");
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private ListView open(int menuItem, String screen) {
		// The menu item is clicked through the activity's shadow. The list is read from
		// container_left once the screen with the given id is shown.
		shadowOf(mMain).clickMenuItem(menuItem);
		Host.waitForScreen(mMain, screen);
		return (ListView) view(R.id.container_left).findViewById(R.id.lv_list);
	}

	private View view(int id) {
		return mMain.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The rows as a user reads them: "[header] name" on the first row of a group, else "name". */
	private static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = lv.getAdapter();
		// Header and footer views are skipped, so index 0 is the first data row.
		for (int i = lv.getHeaderViewsCount(); i < adapter.getCount() - lv.getFooterViewsCount(); i++) {
			// A null convertView makes the adapter build a new row for each item, so rows off
			// screen are read too.
			View row = adapter.getView(i, null, lv);
			String name = ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
			boolean header = row.findViewById(R.id.container_row_header).getVisibility() == View.VISIBLE;
			rows.add(header ? "[" + ((TextView) row.findViewById(R.id.tv_header)).getText() + "] " + name : name);
		}
		return rows;
	}

	private void clickRow(ListView lv, String row) {
		int position = rows(lv).indexOf(row);
		assertTrue(row + " in " + rows(lv), position >= 0);
		// ListView positions count header views, so the header count is added back to the index in
		// rows.
		lv.performItemClick(null, position + lv.getHeaderViewsCount(), 0);
	}

	@Test
	public void eventsAreGroupedByDayAndOpenTheirPage() throws Exception {
		start(Host.SERVER_DATA);
		ListView lv = open(R.id.menu_events, "event_list_container");
		List<String> rows = rows(lv);
		// under way since yesterday and starting tonight are today's; ended and 40 days ahead are left out
		assertEquals(Arrays.asList("[Today] Open water course", "Live music night", "[Tomorrow] Thai cooking class"), rows.subList(0, 3));
		assertEquals(7, rows.size());
		// The seventh row is Thai cooking class again, so one event can appear under more than one
		// group.
		assertTrue(rows.get(6), rows.get(6).endsWith("Thai cooking class"));
		List<String> order = new ArrayList<>(Arrays.asList("Today", "Tomorrow", "This week", "Within a month"));
		String last = null;
		// Each group header must come later in the order list than the previous one. The list is
		// cut after each match, so a repeated or backward group fails, while a skipped group is
		// allowed.
		for (String row : rows) {
			if (row.startsWith("[")) {
				last = row.substring(1, row.indexOf(']'));
				int at = order.indexOf(last);
				assertTrue("group " + last + " out of order in " + rows, at >= 0);
				order = order.subList(at + 1, order.size());
			}
		}
		assertEquals("Within a month", last);

		clickRow(lv, "Live music night");
		Host.waitForScreen(mMain, "event_entry");
		assertEquals("Live music night @ Chaloklum Seafood", text(R.id.tv_header));
		// Only the end of tv_yesno is checked; the time runs from 20:00 past midnight to 01:00.
		assertTrue(text(R.id.tv_yesno), text(R.id.tv_yesno).endsWith(" @ 20:00 - 01:00"));
		assertEquals("Local band on the beach.", text(R.id.tv_about));
		assertEquals("+66 77 000 104", text(R.id.tv_contact_phone));
		// An event page shows the standalone picture but no favorite button and no events section.
		assertEquals(View.VISIBLE, view(R.id.iv_standalone).getVisibility());
		assertEquals(View.GONE, view(R.id.btn_favorite).getVisibility());
		assertEquals(View.GONE, view(R.id.container_events).getVisibility());
		view(R.id.btn_map).performClick();
		Host.waitForScreen(mMain, "map");
	}

	@Test
	public void noEventsShowsItsPicture() throws Exception {
		File data = Host.copyOfServerData();
		// An empty event_date table leaves the server with no event dates.
		Files.write(new File(data, "tables/event_date.rows").toPath(), new byte[0]);
		start(data);
		ListView lv = open(R.id.menu_events, "event_list_container");
		assertTrue(rows(lv).isEmpty());
		ImageView empty = (ImageView) view(R.id.container_left).findViewById(R.id.iv_no_favorite);
		assertEquals(View.VISIBLE, empty.getVisibility());
		// The shadow records which drawable resource the picture was created from.
		assertEquals(R.drawable.no_event, shadowOf(empty.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anEventWithoutEndTimeIsTakenByItsDates() throws Exception {
		File data = Host.copyOfServerData();
		// Neither row has a time_to; the first spans tomorrow only, and the second ended two days
		// back.
		Files.write(new File(data, "tables/event_date.rows").toPath(), Arrays.asList(
				"1700000000 {\"id\":1,\"event_id\":1,\"date\":\"today+1\",\"date_to\":\"today+1\",\"time\":\"16:00\",\"time_to\":\"\"}",
				"1700000000 {\"id\":2,\"event_id\":7,\"date\":\"today-3\",\"date_to\":\"today-2\",\"time\":\"20:00\",\"time_to\":\"\"}"));
		start(data);
		// the one that is over is left out, the other is labelled by its day
		assertEquals(Arrays.asList("[Tomorrow] Thai cooking class"), rows(open(R.id.menu_events, "event_list_container")));
	}

	@Test
	public void promotionsAreGroupedByCategoryWithoutExpiredOnes() throws Exception {
		start(Host.SERVER_DATA);
		ListView lv = open(R.id.menu_promotions, "promotion_list_container");
		// Each category holds one promotion here, so every row carries a header.
		assertEquals(Arrays.asList("[Accommodation] Low season rate", "[Rental] 7 days for the price of 6",
				"[Restaurants] 10% off lunch"), rows(lv));

		clickRow(lv, "[Restaurants] 10% off lunch");
		Host.waitForScreen(mMain, "promotion_entry");
		assertEquals("10% off lunch @ Pier Kitchen", text(R.id.tv_header));
		// The validity is shown as two dates, each a three-letter month, a day, a comma and a
		// four-digit year.
		assertTrue(text(R.id.tv_yesno), text(R.id.tv_yesno).matches("\\w{3} \\d+, \\d{4} - \\w{3} \\d+, \\d{4}"));
		assertEquals("Thong Sala", text(R.id.tv_contact_address));
	}

	@Test
	public void activitiesListThePlacesOfTheActivitiesCategory() throws Exception {
		start(Host.SERVER_DATA);
		ListView lv = open(R.id.menu_activities, "activity_list_container");
		// Bottle Beach Boats is a rental place with Activities as its subcategory
		assertEquals(Arrays.asList("[Activities] Blue Reef Divers", "Jungle Yoga Retreat", "[Rental] Bottle Beach Boats"), rows(lv));

		clickRow(lv, "Jungle Yoga Retreat");
		// A place row opens the place page, poi_entry, not an event page.
		Host.waitForScreen(mMain, "poi_entry");
		assertEquals("Jungle Yoga Retreat", text(R.id.tv_name));
	}

	@Test
	public void aCategoryOfTheSearchPaneFiltersTheList() throws Exception {
		start(Host.SERVER_DATA);
		ListView lv = open(R.id.menu_events, "event_list_container");
		view(R.id.btn_search).performClick();
		ListView options = (ListView) view(R.id.lv_options);
		// getChildCount counts only rows that are laid out, so the looper runs until the options
		// show.
		Host.idleUntil(() -> options.getChildCount() > 1, 10000);
		View restaurants = null;
		for (int i = 0; i < options.getChildCount(); i++) {
			if ("Restaurants".equals(((TextView) options.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
				restaurants = options.getChildAt(i);
			}
		}
		restaurants.performClick();
		// The searching icon in the header marks that the filter is in effect.
		Host.idleUntil(() -> view(R.id.iv_header_searching).getVisibility() == View.VISIBLE, 10000);
		List<String> rows = rows(lv);
		// Three rows are left, each an entry of Live music night or Thai cooking class.
		assertEquals(3, rows.size());
		for (String row : rows) {
			assertTrue(rows.toString(), row.endsWith("Live music night") || row.endsWith("Thai cooking class"));
		}
		// The search button stays selected while the filter is on, and the empty picture stays
		// hidden.
		assertTrue(view(R.id.btn_search).isSelected());
		assertFalse(view(R.id.container_left).findViewById(R.id.iv_no_favorite).getVisibility() == View.VISIBLE);
	}
}
