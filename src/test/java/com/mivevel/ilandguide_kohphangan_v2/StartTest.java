package com.mivevel.ilandguide_kohphangan_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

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
		mServer = Host.startServer();
		Host.newProcess();
		Host.prepareDevice(mServer.getAddress().getPort());
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	@Test
	public void firstStartDownloadsTheDataAndShowsTheTutorial() {
		Main main = Host.launch().get();
		Host.waitForScreen(main, "Tutorial");

		try (Cursor c = Global.db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM poi", null)) {
			c.moveToFirst();
			assertTrue(c.getInt(0) > 0);
		}
		assertEquals("Tutorial", Host.currentScreen(main));
	}
}
