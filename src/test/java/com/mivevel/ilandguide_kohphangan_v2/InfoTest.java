/*
 * Drives the useful-info section of Main as a user would, under Robolectric with a local HTTP
 * server running. Each test starts the server, stores "first_start" as false, launches Main, waits
 * for the place list and then switches to useful info through the options menu. The helpers rows
 * and clickRow read and click the list by title. They hide the header row at position 0 by
 * shifting every index by one. One test walks from directories to entries to an article and checks
 * its picture; the other pages through the gallery behind the first row.
 */
package com.mivevel.ilandguide_kohphangan_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Useful info: directories, titles, articles, and the photo gallery behind its first row. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	/**
	 * Started in setUp before Main launches and stopped in tearDown, so each test gets its own
	 * server.
	 */
	private HttpServer mServer;
	private Main mMain;

	@Before
	public void setUp() throws Exception {
		mServer = Host.startWithServer(Host.SERVER_DATA);
		// commit() writes synchronously, so the flag is stored before launch reads it; with it
		// false the launch reaches the place list that the next wait expects.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("first_start", false).commit();
		mMain = Host.launch().get();
		Host.waitForScreen(mMain, "poi_list_container");
		// Switches sections the way a tapped options-menu item does; the wait below holds until
		// the useful-info screen is current.
		shadowOf(mMain).clickMenuItem(R.id.menu_usefulinfo);
		Host.waitForScreen(mMain, "usefulinfo");
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/** The row titles of the list shown, after its header. */
	private List<String> rows() {
		ListView lv = (ListView) mMain.findViewById(R.id.lv_list);
		List<String> titles = new ArrayList<String>();
		// Position 0 is the header and the footers sit at the end, so only positions 1 up to count
		// minus footers are titles; e.g. a count of 5 with 1 footer gives positions 1 to 3.
		for (int i = 1; i < lv.getCount() - lv.getFooterViewsCount(); i++) {
			titles.add((String) lv.getItemAtPosition(i));
		}
		return titles;
	}

	private void clickRow(String title, String screen) {
		ListView lv = (ListView) mMain.findViewById(R.id.lv_list);
		// Adds one to undo the header skip in rows(); a title that is not listed gives -1 + 1 = 0,
		// the header's position.
		int position = rows().indexOf(title) + 1;
		lv.performItemClick(null, position, 0);
		Host.waitForScreen(mMain, screen);
	}

	private String text(int id) {
		return ((TextView) mMain.findViewById(id)).getText().toString();
	}

	@Test
	public void directoriesThenTitlesThenTheArticleWithItsPicture() {
		// a tap on the picture above the list opens nothing
		ListView lv = (ListView) mMain.findViewById(R.id.lv_list);
		// Child 0 is the header view while the list is scrolled to the top, as it is right after
		// the screen opens.
		View header = lv.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the header's centre make a tap that goes through the
		// list's own touch handling rather than performItemClick.
		lv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, header.getWidth() / 2f, header.getHeight() / 2f, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, header.getWidth() / 2f, header.getHeight() / 2f, 0));
		// Runs the main looper 500 ms ahead so any click or screen change the tap posted would
		// already have happened before the screen is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("usefulinfo", Host.currentScreen(mMain));

		List<String> dirs = rows();
		// The gallery is always the first directory; the other directories are only checked for
		// presence, not order.
		assertEquals("Gallery", dirs.get(0));
		assertTrue(dirs.containsAll(Arrays.asList("Emergency", "Getting there", "Money")));

		clickRow("Emergency", "usefulinfo_entries");
		assertEquals("Emergency", text(R.id.tv_header));
		// The entries of a directory are compared exactly, order included.
		assertEquals(Arrays.asList("Hospital", "Tourist police"), rows());

		clickRow("Hospital", "usefulinfo_entry");
		assertEquals("Hospital", text(R.id.tv_title));
		assertTrue(text(R.id.tv_content).contains("Thong Sala"));
		ImageView picture = (ImageView) mMain.findViewById(R.id.iv_image);
		assertNotNull(picture.getDrawable());
		// A positive layout height means the image view is expanded, as opposed to the collapsed
		// height of 0 checked for the article without a picture.
		assertTrue(picture.getLayoutParams().height > 0);

		// an article without a picture collapses the image
		mMain.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		Host.waitForScreen(mMain, "usefulinfo_entries");
		clickRow("Tourist police", "usefulinfo_entry");
		assertEquals("Tourist police", text(R.id.tv_title));
		assertEquals(0, mMain.findViewById(R.id.iv_image).getLayoutParams().height);
	}

	@Test
	public void galleryFromTheFirstRowPagesWithNextAndPrevious() {
		clickRow("Gallery", "gallery");
		ViewGroup thumbs = (ViewGroup) mMain.findViewById(R.id.gallery_list);
		// One child per thumbnail; each child is a ViewGroup whose first child takes the click, as
		// used below.
		assertEquals(11, thumbs.getChildCount());

		((ViewGroup) thumbs.getChildAt(10)).getChildAt(0).performClick();
		Host.waitForScreen(mMain, "gallery_image");
		assertEquals("image 011", text(R.id.tv_title));
		// The drawable's constant state is kept so that the later identity check shows a different
		// image was loaded, not just a new title.
		Object last = ((ImageView) mMain.findViewById(R.id.iv_image)).getDrawable().getConstantState();

		// Next from the last image (011) wraps around to the first (001).
		mMain.findViewById(R.id.btn_right).performClick();
		Host.idleUntil(() -> "image 001".equals(text(R.id.tv_title)), 2000);
		assertTrue(last != ((ImageView) mMain.findViewById(R.id.iv_image)).getDrawable().getConstantState());
		// Previous from the first image wraps back to 011, and a second previous steps to 010.
		mMain.findViewById(R.id.btn_left).performClick();
		Host.idleUntil(() -> "image 011".equals(text(R.id.tv_title)), 2000);
		mMain.findViewById(R.id.btn_left).performClick();
		Host.idleUntil(() -> "image 010".equals(text(R.id.tv_title)), 2000);

		// The back button returns to the thumbnail grid rather than leaving the gallery.
		mMain.findViewById(R.id.btn_back).performClick();
		Host.waitForScreen(mMain, "gallery");
	}
}
