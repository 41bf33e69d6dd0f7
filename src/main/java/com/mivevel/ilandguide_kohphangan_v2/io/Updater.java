/*
 * Sets up the app's updater with a zero load interval, syncs through this package's Communication
 * with its insert and delete listener, and clears the continuous flag on each cycle.
 */
package com.mivevel.ilandguide_kohphangan_v2.io;

import android.app.ProgressDialog;
import android.content.Context;

public class Updater extends mivevel.ds.mobessence.io.Updater {
	ProgressDialog mProgressDialog;
	
	public Updater(Context context) {
		super(context);
		setLoadInterval(0L);
	}

	@Override
	public Communication getNewCommunication() {
		// The new instance gets the updater's current first-start flag and data set container.
		Communication comm = new Communication();
		comm.setFirstStart(mFirstStart);
		comm.setDataSetContainer(mDataSetContainer);
		return comm;
	}

	@Override
	public boolean runCycle() {
		// The cycle does no work of its own here; it clears mContinuous and reports success.
		mContinuous = false;
		return true;
	}
	
	@Override
	public boolean onCycleFinished() {
		return true;
	}
}
