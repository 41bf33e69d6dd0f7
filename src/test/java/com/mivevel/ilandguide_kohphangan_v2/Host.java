package com.mivevel.ilandguide_kohphangan_v2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import ds.framework.Global;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.ScreenGroup;
import server.GuideServer;

/**
 * The host's part of starting the app under Robolectric, as a device and its launcher give it:
 * the manifest's permissions, mounted external storage with free space, a connected network, a
 * location on the island, and the HTTP proxy pointed at the stand-in server.
 */
public class Host {
	/**
	 * A relative path, resolved against the folder the tests run in.
	 */
	public static final File SERVER_DATA = new File("stubs/server/data");

	/**
	 * A new process on a device prepared by the host, its proxy pointed at a stand-in server that
	 * serves the data folder from a free loopback port.
	 */
	public static HttpServer startWithServer(File data) throws IOException {
		// The server starts first, so its port is known when the proxy is set.
		HttpServer server = GuideServer.start(0, data);
		// Global's fields are static and would otherwise carry one test's database and settings
		// into the next.
		newProcess();
		prepareDevice(server.getAddress().getPort());
		return server;
	}

	/** A copy of the stand-in's data folder that a test may change. */
	public static File copyOfServerData() throws IOException {
		// A new temp folder, so "data" does not exist yet and the first copy creates it.
		Path data = Files.createTempDirectory("guide").resolve("data");
		try (Stream<Path> files = Files.walk(SERVER_DATA.toPath())) {
			// The walk gives each folder before its files, so every target folder exists before a
			// file is copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, data.resolve(SERVER_DATA.toPath().relativize(p).toString()));
			}
		}
		return data.toFile();
	}

	public static void prepareDevice(int proxyPort) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WAKE_LOCK, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1 << 20 blocks with 1 << 19 free and available: half the storage is free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		setConnected(true);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		moveTo(9.7312, 100.0136);
		// These JVM proxy properties send the app's HTTP requests to the local server, whatever
		// host the app names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxyPort));
	}

	public static void setConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network info means no connection.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	public static void moveTo(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20);
		// The fix is stamped with the current time and an accuracy of 20 m.
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
	}

	/** A new process: the app's static state is gone, as when Android starts the app afresh. */
	public static void newProcess() {
		Global.db = null;
		Global.settings = null;
		Global.connectionChecker = null;
		Global.locationChecker = null;
		Global.setInitialized(false);
		Global.clearScreenInfo();
	}

	/** Starts Main as the launcher does: create, start, resume, then shown. */
	public static ActivityController<Main> launch() {
		return Robolectric.buildActivity(Main.class).create().start().resume().visible();
	}

	/**
	 * Runs the main looper, as the device would, until the condition holds. Due tasks run one at a
	 * time and the clock moves on between rounds, so that an animation that posts itself ends.
	 */
	public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// At most 100 tasks a round, so a task that posts itself again cannot keep the
			// condition and the timeout from being checked.
			for (int i = 0; i < 100 && !main.isIdle(); i++) {
				main.runOneTask();
			}
			if (condition.getAsBoolean()) {
				return;
			}
			// The timeout runs on wall clock time, because the loop moves the shadow clock on
			// itself.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			}
			// Moving the clock 50 ms makes delayed posts fall due; the short sleep lets the server
			// and background threads go on.
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The id of the screen the root group shows, or null while the splash is up. */
	public static String currentScreen(Main main) {
		AbsScreen group = main.getScreen();
		// Before the root group has a current screen, the splash is up.
		if (!(group instanceof ScreenGroup) || ((ScreenGroup) group).getCurrent() == null) {
			return null;
		}
		AbsScreen current = ((ScreenGroup) group).getCurrent();
		// A current screen that is not yet shown counts as none, so waitForScreen waits until it
		// shows.
		return current.isShown() ? current.getId() : null;
	}

	public static void waitForScreen(Main main, String id) {
		// Up to 60 s, since a start runs the first sync against the server.
		idleUntil(() -> id.equals(currentScreen(main)), 60000);
	}

	public static void writeScreenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// At least 1 by 1, because createBitmap rejects a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
