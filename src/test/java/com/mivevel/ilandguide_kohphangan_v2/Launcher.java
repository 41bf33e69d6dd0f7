package com.mivevel.ilandguide_kohphangan_v2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: Robolectric is the host. It gives the device's part, starts Main as the launcher
 * does, runs until the first screen shows and writes the window to target/screen.png.
 * The stand-in server must be running on -Dstandin.port (default 8089); see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		// The port comes from the standin.port system property and falls back to 8089.
		Host.prepareDevice(Integer.getInteger("standin.port", 8089));
		Main main = Host.launch().get();
		// currentScreen stays null until the first screen shows. The slow start is allowed up to
		// 120 s.
		Host.idleUntil(() -> Host.currentScreen(main) != null, 120000);
		System.out.println("first screen: " + Host.currentScreen(main));
		Host.writeScreenshot(main, new File("target/screen.png"));
	}
}
