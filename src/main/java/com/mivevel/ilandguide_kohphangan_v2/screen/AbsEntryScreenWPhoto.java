/*
 * A Screen subclass that only forwards the activity and layout resource to Screen, and holds two
 * public constants for subclasses to read.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import mivevel.ds.mobessence.screen.Screen;

import ds.framework.app.InterfaceScreenActivity;

public class AbsEntryScreenWPhoto extends Screen {
	public static final int SCREEN_WIDTH_MINUS_IMAGE = 42;
	public static final float IMAGE_RATIO = 0.62250453f;
	
	public AbsEntryScreenWPhoto(InterfaceScreenActivity in, int resId) {
		super(in, resId);
	}
}
