/*
 * Tests the More section and its sub-screens, the options menu and the launch-count prompts of
 * Main under Robolectric. Each test runs its own server and stores "first_start" as false, and
 * several tests launch Main more than once in the same process. Those relaunches check that notes,
 * the pinned currency and the settings are still there on the new activity. The helpers open and
 * back click a view or send a back key, then wait for a named screen. The prompt tests seed the
 * "boot" count in "rating_prefs" before launch and read the dialog that the launch shows.
 */
package com.mivevel.ilandguide_kohphangan_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ds.framework.Global;
import ds.framework.common.Common;

/** More and its screens, the options menu, and the mend that keeps the settings across launches. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private HttpServer mServer;
	private Main mMain;
	/**
	 * Kept so returnFromBrowser can drive the same activity through its lifecycle.
	 */
	private ActivityController<Main> mController;

	@Before
	public void setUp() throws Exception {
		mServer = Host.startWithServer(Host.SERVER_DATA);
		// not the first start: no tutorial, the start ad leads to the place list
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("first_start", false).commit();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts Main (again, in the same process) and opens More through the options menu. */
	private void launchToMore() {
		// Each call creates a new Main activity and replaces mMain and mController, so views found
		// earlier belong to the old activity.
		mController = Host.launch();
		mMain = mController.get();
		Host.waitForScreen(mMain, "poi_list_container");
		shadowOf(mMain).clickMenuItem(R.id.menu_more);
		Host.waitForScreen(mMain, "more");
	}

	/** The browser covered Main; the user comes back to More. */
	private void returnFromBrowser() {
		// Runs the lifecycle steps of an activity that was covered by another app and brought
		// back, then waits for More to show again.
		mController.pause().stop().restart().start().resume();
		Host.waitForScreen(mMain, "more");
	}

	private void open(int containerId, String screen) {
		mMain.findViewById(containerId).performClick();
		Host.waitForScreen(mMain, screen);
	}

	private void back(String screen) {
		// Only a key-down is sent, straight to Main.onKeyDown; the wait that follows depends on it
		// changing screen.
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.waitForScreen(mMain, screen);
	}

	private String text(int id) {
		return ((TextView) mMain.findViewById(id)).getText().toString();
	}

	@Test
	public void notesAreKeptAcrossRestarts() {
		launchToMore();
		open(R.id.container_notes, "more_notes");
		mMain.findViewById(R.id.iv_start_typing).performClick();
		// Tapping the start-typing picture hides it for good, leaving the note field in view.
		assertEquals(View.GONE, mMain.findViewById(R.id.iv_start_typing).getVisibility());
		((EditText) mMain.findViewById(R.id.et_note)).setText("Ferry at 8, pier 2");
		// Leaving the screen and launching again below must give back the typed note.
		back("more");

		launchToMore();
		open(R.id.container_notes, "more_notes");
		assertEquals("Ferry at 8, pier 2", text(R.id.et_note));
	}

	@Test
	public void currencyConverterMultipliesAndKeepsThePinnedCurrencyOnTop() {
		launchToMore();
		open(R.id.container_currency, "currency_converter");
		((EditText) mMain.findViewById(R.id.et_thai_baht)).setText("100");
		// 100 baht must show as 2.61 euro, formatted the way the converter formats THB amounts.
		// The Euro row may not be laid out yet, hence the null check.
		Host.idleUntil(() -> rowOf("Euro") != null
				&& Common.formatNumberByCurrency(2.61, "THB", 2).equals(((TextView) rowOf("Euro").findViewById(R.id.tv_rate)).getText().toString()), 5000);
		// Before pinning, Euro is not the first row.
		assertNotEquals("Euro", rowName(0));
		// an amount that is no number yet counts as 0
		((EditText) mMain.findViewById(R.id.et_thai_baht)).setText(".");
		Host.idleUntil(() -> rowOf("Euro") != null && Common.formatNumberByCurrency(0, "THB", 2).equals(((TextView) rowOf("Euro").findViewById(R.id.tv_rate)).getText().toString()), 5000);

		// Tapping a row pins its currency to the top.
		rowOf("Euro").performClick();
		Host.idleUntil(() -> "Euro".equals(rowName(0)), 5000);
		back("more");

		launchToMore();
		open(R.id.container_currency, "currency_converter");
		assertEquals("Euro", rowName(0));
		// 0.0261 is 2.61 divided by 100, the Euro figure for a single baht at the same rate. The
		// relaunched converter shows it rather than the 100 typed before.
		assertEquals(Common.formatNumberByCurrency(0.0261, "THB", 2), ((TextView) rowOf("Euro").findViewById(R.id.tv_rate)).getText().toString());
	}

	private View rowOf(String name) {
		ListView lv = (ListView) mMain.findViewById(R.id.lv_list);
		// Only laid-out children are searched, so a row that is not on screen gives null.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (name.equals(((TextView) lv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	private String rowName(int i) {
		View row = ((ListView) mMain.findViewById(R.id.lv_list)).getChildAt(i);
		// Null when the list has no child at i, e.g. before layout.
		return row == null ? null : ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
	}

	@Test
	public void settingsAreKeptAcrossLaunchesInTheSameProcess() {
		launchToMore();
		open(R.id.container_settings, "settings");
		// On the first open all three options are checked.
		assertTrue(((CheckBox) mMain.findViewById(R.id.chk_sync)).isChecked());
		assertTrue(((CheckBox) mMain.findViewById(R.id.chk_mobile)).isChecked());
		assertTrue(((CheckBox) mMain.findViewById(R.id.chk_img_dl)).isChecked());
		assertTrue(text(R.id.tv_last_sync).startsWith(mMain.getString(R.string.s_last_sync)));
		((CheckBox) mMain.findViewById(R.id.chk_mobile)).setChecked(false);
		((CheckBox) mMain.findViewById(R.id.chk_img_dl)).setChecked(false);
		back("more");

		// Main.onCreate runs again while the process lives: the first-run defaults must not return
		launchToMore();
		open(R.id.container_settings, "settings");
		assertTrue(((CheckBox) mMain.findViewById(R.id.chk_sync)).isChecked());
		assertFalse(((CheckBox) mMain.findViewById(R.id.chk_mobile)).isChecked());
		assertFalse(((CheckBox) mMain.findViewById(R.id.chk_img_dl)).isChecked());
		// An unchecked mobile-data box shows up as onlyWifi being true in the live settings
		// object.
		assertTrue(((TheSettings) Global.settings).onlyWifi);
	}

	@Test
	public void manualSyncSyncsWithTheServerAndGoesBack() {
		launchToMore();
		open(R.id.container_settings, "settings");
		((CheckBox) mMain.findViewById(R.id.chk_sync)).setChecked(false);
		// Seeding 1 lets the check below show that the manual sync stored a newer update value.
		Global.settings.getPreferencesEditor().putInt("last-valid-update", 1).commit();

		// The click passes through a ManualSync screen and then returns to settings.
		open(R.id.btn_manual, "ManualSync");
		Host.waitForScreen(mMain, "settings");
		assertTrue(mMain.getLastUpdate() > 1);
		assertTrue(text(R.id.tv_last_sync).startsWith(mMain.getString(R.string.s_last_sync)));
		// A manual sync leaves automatic sync switched off.
		assertFalse(((CheckBox) mMain.findViewById(R.id.chk_sync)).isChecked());
		assertFalse(((TheSettings) Global.settings).sync);

		// without a connection it says so and stays in the settings
		Host.setConnected(false);
		mMain.findViewById(R.id.btn_manual).performClick();
		Host.waitForScreen(mMain, "settings");
		// Offline, the click shows the no-connection toast and stays on settings.
		assertEquals(mMain.getString(R.string.x_no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutFeaturedOffersAndTheBrowserLinks() {
		launchToMore();
		open(R.id.container_about, "about");
		assertTrue(text(R.id.tv_about).length() > 0);
		back("more");

		assertEquals(View.VISIBLE, mMain.findViewById(R.id.more_featured_offers).getVisibility());
		open(R.id.container_featured_offers, "featured_ads");
		// The featured-ads gallery holds two ads.
		assertEquals(2, ((Gallery) mMain.findViewById(R.id.gallery)).getCount());
		back("more");

		mMain.findViewById(R.id.container_facebook).performClick();
		// getNextStartedActivity removes the intent it returns, so each link check reads only its
		// own start.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://m.facebook.com/TravelApp", intent.getDataString());
		returnFromBrowser();
		mMain.findViewById(R.id.container_more_apps).performClick();
		assertEquals("http://www.travelapp.example/mobile/download.html", shadowOf(app()).getNextStartedActivity().getDataString());
		returnFromBrowser();

		// without featured ads the entry is hidden
		Global.db.execSQL("DELETE FROM featured_ad");
		// Going away and back rebuilds More, so the hidden entry reflects the emptied table.
		shadowOf(mMain).clickMenuItem(R.id.menu_usefulinfo);
		Host.waitForScreen(mMain, "usefulinfo");
		shadowOf(mMain).clickMenuItem(R.id.menu_more);
		Host.waitForScreen(mMain, "more");
		assertEquals(View.GONE, mMain.findViewById(R.id.more_featured_offers).getVisibility());
	}

	@Test
	public void optionsMenuSwitchesSectionsButNotOnTheTutorialOrTheStartAd() {
		// With first_start true the launch shows the tutorial, where no options menu is offered.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("first_start", true).commit();
		mMain = Host.launch().get();
		Host.waitForScreen(mMain, "Tutorial");
		assertFalse(mMain.onCreateOptionsMenu(new RoboMenu(mMain)));

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("first_start", false).commit();
		mMain = Host.launch().get();
		Host.waitForScreen(mMain, "start_ad");
		// The start ad offers no menu either; the place list after it offers six items.
		assertFalse(mMain.onCreateOptionsMenu(new RoboMenu(mMain)));

		Host.waitForScreen(mMain, "poi_list_container");
		RoboMenu menu = new RoboMenu(mMain);
		assertTrue(mMain.onCreateOptionsMenu(menu));
		assertEquals(6, menu.size());
		// Paired by index with screens; the loop ends on places, so each item switches away from
		// the section before it.
		int[] items = { R.id.menu_events, R.id.menu_activities, R.id.menu_promotions, R.id.menu_usefulinfo, R.id.menu_more, R.id.menu_places };
		String[] screens = { "event_list_container", "activity_list_container", "promotion_list_container", "usefulinfo", "more", "poi_list_container" };
		for (int i = 0; i < items.length; i++) {
			assertTrue(mMain.onMenuItemSelected(0, menu.findItem(items[i])));
			Host.waitForScreen(mMain, screens[i]);
		}
	}

	@Test
	public void followPromptAtTheFifthLaunchOpensFacebook() {
		// A stored count of 4 makes this launch show the follow prompt.
		app().getSharedPreferences("rating_prefs", Context.MODE_PRIVATE).edit().putInt("boot", 4).commit();
		mMain = Host.launch().get();
		Host.waitForScreen(mMain, "poi_list_container");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(mMain.getString(R.string.facebook_popup_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The browser start after the positive button is polled for rather than read at once.
		Host.idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 5000);
		assertEquals("http://m.facebook.com/ExamplePage", shadowOf(app()).getNextStartedActivity().getDataString());
	}

	@Test
	public void ratePromptAtTheThirteenthLaunchAndNeverAfterNo() {
		// A stored count of 12 makes this launch show the rate prompt; the user then picks No.
		app().getSharedPreferences("rating_prefs", Context.MODE_PRIVATE).edit().putInt("boot", 12).commit();
		mMain = Host.launch().get();
		Host.waitForScreen(mMain, "poi_list_container");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.rate_us_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idleUntil(() -> !dialog.isShowing(), 2000);

		// Clears the recorded dialogs so the null check below sees only what the next launch
		// shows.
		ShadowAlertDialog.reset();
		app().getSharedPreferences("rating_prefs", Context.MODE_PRIVATE).edit().putInt("boot", 17).commit();
		mMain = Host.launch().get();
		Host.waitForScreen(mMain, "poi_list_container");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
