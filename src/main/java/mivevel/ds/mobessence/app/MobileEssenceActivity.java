/*
 * Abstract base activity that owns one Updater and one DataSetContainer, both created lazily on
 * resume. The updater is given the container, and its update callbacks are forwarded to the
 * current screen. Analytics tracking is switched on while the activity is resumed and off while it
 * is paused. Initialization waits for language selection to end, then loads the initial data set
 * when the last update is 0, or the first update otherwise.
 */
package mivevel.ds.mobessence.app;

import mivevel.ds.mobessence.GATracker;
import mivevel.ds.mobessence.MEGlobal;
import mivevel.ds.mobessence.data.DataSet;
import mivevel.ds.mobessence.data.DataSetContainer;
import mivevel.ds.mobessence.io.Updater;

import ds.framework.Global;
import ds.framework.dsabar.DSABarScreenActivity;

public abstract class MobileEssenceActivity extends DSABarScreenActivity {
	private Updater mUpdater;
	protected DataSetContainer mDataSetContainer;

	@Override
	public void onResume() {
		// The data set must exist first, because createUpdater hands mDataSetContainer to the new
		// updater. In the other order the first updater would get null.
		ensureDataSet();
		ensureUpdater();
		
		// Tracker on
		GATracker.setStarted(true);
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Tracker off
		GATracker.setStarted(false);
		
		super.onPause();
	}
	
	public Updater getUpdater() {
		return mUpdater;
	}
	
	public DataSet getDataSet(String dataType) {
		return mDataSetContainer.get(dataType);
	}
	
	@Override
	public void onStartWorking() {
		// Starting an updater that was already started throws IllegalThreadStateException. It is
		// swallowed so that repeated working starts do no harm.
		try { mUpdater.start(); } catch (IllegalThreadStateException e) { /* thread is still running */ }
		super.onStartWorking();
	}
	
	@Override
	protected boolean initialize() {
		// wait while the language is being selected
		while( (getInitState().intValue() & STATE_LANGUAGE_SELECT) != 0 ) {
			// Polls every 100 ms until the STATE_LANGUAGE_SELECT bit is cleared from the init
			// state.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) { /* ignored */ }
		}
		
		if(mUpdater.getLastUpdate() == 0) {
			mUpdater.loadInitialDataSet();
		} else {
			mUpdater.loadFirstUpdate();
		}
		
		return true;
	}


	@Override
	protected void beforeStop() {
		Global.stop();
	}
	
	protected Updater createUpdater() {
		Updater updater = new Updater(this);
		updater.setDataSetContainer(mDataSetContainer);
		
		return updater;
	}
	
	protected void createDataSet() {
		mDataSetContainer = new DataSetContainer(this);
	}
	
	public void renewDataSet() {
		if(mDataSetContainer != null) {
			mDataSetContainer.renew();
		}
	}
	
	private void ensureUpdater() {
		if(mUpdater == null) {
			mUpdater = createUpdater();
		}
		
		// A new listener is set on every resume, replacing the one set before.
		mUpdater.setOnUpdateListener(new Updater.OnUpdateListener() {
			@Override
			public void onUpdate() {
				MobileEssenceActivity.this.onUpdate();
			}
		});
	}
	
	protected void onUpdate() {
		// Screens are only notified once the init state is exactly STATE_WORKING.
		if( mScreen != null && getInitState().intValue() == STATE_WORKING )
			mScreen.onUpdate();
	}
	
	private void ensureDataSet() {
		if(mDataSetContainer == null) {
			createDataSet();
		}
	}
	
	
	@Override
	public void onConnectionValidated() {
		super.onConnectionValidated();
		
		// A restart that throws IllegalThreadStateException is ignored.
		synchronized (mUpdater) {
			try { mUpdater.restart(); } catch (IllegalThreadStateException e) {} 				
		}
	}
	
	
	@Override
	protected void onSettingsChanged() {
		// Changed settings wipe all downloaded data before the framework handles the change.
		MEGlobal.resetAllData();
		
		super.onSettingsChanged();
	}
	
	public void resetUpdater() {
		// Does nothing before the first resume has created an updater.
		if(mUpdater != null) {
			mUpdater.restart();
		}
	}
}
