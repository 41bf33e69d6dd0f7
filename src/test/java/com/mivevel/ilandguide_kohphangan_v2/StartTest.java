/*
 * Runs the app under Robolectric against an HttpServer that Host starts with Host.SERVER_DATA
 * before each test and stops after it. One test checks that the first launch of Main fills the poi
 * table before the Tutorial shows. The other pages through the tutorial gallery and skips it. It
 * then follows Main through the start_ad screen, whose picture must load, to the place list.
 */
package com.mivevel.ilandguide_kohphangan_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ds.framework.Global;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private HttpServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = Host.startWithServer(Host.SERVER_DATA);
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	@Test
	public void firstStartDownloadsTheDataAndShowsTheTutorial() {
		Main main = Host.launch().get();
		Host.waitForScreen(main, "Tutorial");

		// The table is read after the Tutorial screen shows, so the download has finished by then;
		// COUNT(*) always yields one row.
		try (Cursor c = Global.db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM poi", null)) {
			c.moveToFirst();
			assertTrue(c.getInt(0) > 0);
		}
		assertEquals("Tutorial", Host.currentScreen(main));
	}

	@Test
	public void theTutorialPagesOnAndItsSkipGoesThroughTheStartAdToThePlaces() {
		Main main = Host.launch().get();
		Host.waitForScreen(main, "Tutorial");
		Gallery pages = (Gallery) main.findViewById(R.id.tutorial_gallery);
		// Three clicks on next move the gallery selection to 1, 2 and 3, each waited for up to
		// 5000 ms. The lambda needs a final copy of the loop counter.
		for (int page = 1; page <= 3; page++) {
			main.findViewById(R.id.btn_help_next).performClick();
			final int expected = page;
			Host.idleUntil(() -> pages.getSelectedItemPosition() == expected, 5000);
		}
		// On the last page next is hidden and skip reads as close.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_help_next).getVisibility());
		assertEquals(main.getString(R.string.s_close), ((TextView) main.findViewById(R.id.btn_help_skip)).getText().toString());

		main.findViewById(R.id.btn_help_skip).performClick();
		Host.waitForScreen(main, "start_ad");
		// the featured ad's picture comes from the stand-in server
		Host.idleUntil(() -> ((ImageView) main.findViewById(R.id.iv_image)).getDrawable() != null
				&& ((ImageView) main.findViewById(R.id.iv_image)).getDrawable().getIntrinsicWidth() > 1, 10000);
		// The ad screen gives way to the place list with no click.
		Host.waitForScreen(main, "poi_list_container");
		assertNotNull(main.findViewById(R.id.lv_list));
	}
}
