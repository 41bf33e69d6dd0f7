/*
 * Adds an initialization stage in front of AbsScreenActivity. On resume a splash screen may be
 * shown while an InitializationThread runs global and then app-specific setup in the background.
 * If no language is stored yet, the user is asked to pick one. The activity then switches to the
 * working state: the starting screen's view becomes the content and the screen is entered. mState
 * is a bit set shared by the UI thread and the initializer, and it is guarded by mStateLock.
 * Pausing dismisses the language dialog, pauses background threads and unregisters the connection
 * receiver.
 */
package ds.framework.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;

import ds.framework.Defines;
import ds.framework.Global;
import ds.framework.R;
import ds.framework.io.BackgroundThread;
import ds.framework.io.BackgroundThreadWDialog;
import ds.framework.io.ConnectionChecker;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.AbsScreenGroup;
import ds.framework.screen.Replacement;
import ds.framework.screen.ScreenGroup;

public abstract class ScreenActivity extends AbsScreenActivity implements ConnectionChecker.ConnectionChangedListener {

	private InitializationThread mInitializer;

    protected AbsScreen mSplashScreen;
    /**
     * A null layout disables the splash, just like EXTRA_NO_SPLASH.
     */
    protected Integer mSplashRes = R.layout.x_splash_screen;
    /**
     * Minimum splash time in milliseconds, measured from the start of global initialization.
     */
    protected int mSplashDur = Defines.SPLASHSCREEN_SHOWTIME;
    /**
     * When true, a progress dialog is created for initialization even while the splash is shown.
     */
    protected boolean mForcedInitDialog = false;

    /**
     * Bit set of the flags below; STATE_MASK covers all four bits.
     */
    private Integer mState = STATE_NONE;
    // mState is a new Integer after every change, so the threads lock this object instead
    private final Object mStateLock = new Object();
    protected static final int STATE_NONE = 0;
    protected static final int STATE_LANGUAGE_SELECT = 1;
    protected static final int STATE_INITIALIZING = 2;
    protected static final int STATE_WORKING = 4;
    protected static final int STATE_PAUSING = 8;
    protected static final int STATE_MASK = 15;

    /**
     * Null until the first report, so the first report never counts as a reconnection.
     */
    private Boolean mConnectionState;

    private boolean mSettingsChanged = false;
    private Dialog mLanguageDialog;

    @Override
    public void onStart() {
        super.onStart();
        ensureGlobal();
    }

	@Override
	public void onResume() {
        boolean noSplash = false;
        
		// At this point assumption is made that Global object is there
		// and thus that onPause() wasn't called while onStart() was called

        mState &= ~STATE_PAUSING;
        // The starting screen is created only once; later resumes reuse it.
        if (mScreen == null)
            setScreen(getStartingScreen());
        assert(mScreen != null);

        // mScreen is temporarily swapped for the splash or null, so that super.onResume enters
        // only the splash. The real screen is restored afterwards and entered by __startWorking.
        AbsScreen savedScreen = mScreen;
        
		// On a fresh start, or after Global lost its initialization, the working bit is dropped
		// and any old initializer is interrupted. All background threads are paused and removed,
		// so initialization restarts from scratch. Otherwise only the database is reopened.
		if (mState == STATE_NONE || !Global.isInitialized())
	        {
			mState &= STATE_MASK & ~STATE_WORKING;
	        mScreen = null;
	        if (mInitializer != null) {
	        	mInitializer.requestInterrupt();
	        	mInitializer = null;
	        }
	
	        BackgroundThread.pauseAll();
	        BackgroundThread.removeAll();
	        } else if (Global.db != null)
                Global.db.open();
        
        // For example, the relaunch after restart() carries EXTRA_NO_SPLASH, so no splash is
        // built.
        noSplash = getIntent().getBooleanExtra(Defines.EXTRA_NO_SPLASH, false) || mSplashRes == null;
        if (mScreen == null && !noSplash) {
        	mScreen = mSplashScreen = getSplashScreen_2();
        } else {
            if (noSplash)
                mSplashScreen = null;
            mScreen = null;
        }
        
		super.onResume();

		if (mSplashScreen != null)
            setContentView(mSplashScreen.getRoot());
		mScreen = savedScreen;
		
		// Only the exact working state with no other bit resumes directly. Any other state starts
		// or resumes initialization.
		if (mState == STATE_WORKING)
			__startWorking();
		else
		{
			mState |= STATE_INITIALIZING;
            startInitialization();
		}
	}

	private void ensureGlobal() {
		// Registers this activity in Global and loads settings only when Global has none yet.
		Global.setActivity(this);

		if (Global.settings == null) {
			Global.settings = __getSettings();
			Global.settings.initialize(this);
		}
        if (Global.db != null)
            Global.db.open();
	}


    /** Start the initialization; do the work based on the {@link #initialize()} method */
    protected void startInitialization() {
        ProgressDialog dlg = null;
        // The dialog is null unless forced or there is no splash. A paused initializer is resumed
        // with the new dialog instead of being recreated.
        if (mForcedInitDialog || mSplashScreen == null)
            dlg = BackgroundThreadWDialog.getNewDialog(this, R.string.x_loading_please_wait);
        if (mInitializer == null) {
            mInitializer = getInitializator(dlg);
            mInitializer.start();
        } else {
            mInitializer.setDialog(dlg);
            mInitializer.resume();
        }
    }

    /* ---------------------------- INITIALIZATION --------------------------------- */

	protected InitializationThread getInitializator(ProgressDialog dialog) {
		return new InitializationThread(dialog);
	}

	/**
	 * Runs in two phases. STATE_GLOBAL performs __initialize, and onCycleFinished then advances to
	 * STATE_LOCAL, which runs the subclass's initialize. The thread keeps cycling until the local
	 * phase finishes.
	 */
	public class InitializationThread extends BackgroundThreadWDialog {
        public static final int STATE_GLOBAL = 0;
        public static final int STATE_LOCAL = 1;

        public InitializationThread(ProgressDialog dialog) {
			super(true, dialog);
			forbidRegistering();
        }

        /**
         * reset returns to the global phase and continuous mode, so the same thread can run the
         * whole sequence again.
         */
        int state = STATE_GLOBAL;

        @Override
        public synchronized void reset() {
            super.reset();
            mContinuous = true;
            state = STATE_GLOBAL;
        }

        /**
         * Uptime at the start of the global phase; both splash-time calculations subtract from it.
         */
        long time;

        @Override
        protected boolean runCycle() {
            switch (state) {
                case STATE_GLOBAL:
                    time = SystemClock.uptimeMillis();
                    __initialize();
                    return true;
                case STATE_LOCAL:
                    return initialize();
                default: return false;
            }
        }

        @Override
        public boolean onCycleFinished() {
            switch (state) {
                case STATE_GLOBAL:
                    state = STATE_LOCAL;
                    // A stored language of -1 means none has been chosen. The flag is then set and
                    // the dialog is posted to the UI thread. Otherwise the loading dialog is
                    // scheduled for when the splash time runs out. For example, with a 3000 ms
                    // splash and a global phase of 1200 ms, the delay is 1800; it is at least 1.
                    // The dialog appears only if initialization is still running by then.
                    if (Global.settings.currentLanguage == -1) {
                        synchronized (mStateLock) { mState |= STATE_LANGUAGE_SELECT; }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                __showLanguageSelectDialog();
                            }
                        });
                    } else {
                        long delay = mSplashDur - SystemClock.uptimeMillis() + time;
                        if (delay < 1) delay = 1;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mStateLock) {
                                    if ((mState & STATE_INITIALIZING) != 0)
                                        showLoadingDialog(InitializationThread.this);
                                }
                            }
                        }, delay);
                    }
                    break;
            case STATE_LOCAL:
                // Ends continuous cycling. The background thread then sleeps for the rest of the
                // splash time. For example, with 2000 ms allowed and 500 used, it sleeps 1500 ms,
                // so the splash is never cut short.
                mContinuous = false;
                long delay = mSplashDur - SystemClock.uptimeMillis() + time;
                if (mSplashScreen != null && delay > 0)
                    try { Thread.sleep(delay); } catch (InterruptedException ignore) {}
                break;
            }
            return super.onCycleFinished();
        }

        private void __showLanguageSelectDialog() {
            assert((mState & STATE_LANGUAGE_SELECT) != 0);
            // Skips the dialog if one is already showing.
            if (mLanguageDialog == null || !mLanguageDialog.isShowing()) {
                String[] titles = getResources().getStringArray(R.array.valid_languages);
                // With fewer than two languages there is nothing to choose, so the flow continues
                // as if a choice had been made.
                if (titles.length < 2) {
                    // As after a choice.
                    __endLanguageSelect();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ScreenActivity.this);
                builder.setTitle(R.string.x_prompt_select_language);
                final String[] vals = getResources().getStringArray(R.array.valid_language_values);
                // No item is preselected. vals runs parallel to titles, so the chosen index
                // selects the numeric language value to store.
                mLanguageDialog = builder.setSingleChoiceItems(titles, -1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Global.settings.currentLanguage = Integer.parseInt(vals[which]);
                        Global.settings.saveCurrentLanguage();
                        Global.settings.forceLocale(ScreenActivity.this);
                        try { Thread.sleep(400); } catch (InterruptedException ignore) {}
                        Global.settings.forceLocale(ScreenActivity.this);
                        mLanguageDialog = null;
                        dialog.dismiss();
                        __endLanguageSelect();
                    }
                }).show();
                // Not cancelable, so only a choice closes it.
                mLanguageDialog.setCancelable(false);
            }
        }

        private void __endLanguageSelect() {
            synchronized (mStateLock) {
                // If initialization already finished, work starts here. Otherwise the user sees a
                // loading dialog until onFinished starts work.
                mState &= STATE_MASK & ~STATE_LANGUAGE_SELECT;
                if ((mState & STATE_INITIALIZING) == 0) {
                    Global.setInitialized(true);
                    __startWorking();
                } else showLoadingDialog(InitializationThread.this);
            }
        }

        @Override
		public boolean onCycleFailure() {
			// if the initialization fails, in any cycle, the thread needn't continue.
			mContinuous = false;

            // Clearing this bit stops the delayed loading dialog from appearing.
            synchronized (mStateLock) { mState &= STATE_MASK & ~STATE_INITIALIZING; }

            return super.onCycleFailure();
		}

        @Override
		public void onFinished() {
            // Start working only when no language selection is pending;
            // otherwise the language dialog starts it after the choice.
            synchronized (mStateLock) {
                mState &= STATE_MASK & ~STATE_INITIALIZING;
            if ((mState & STATE_LANGUAGE_SELECT) == 0) {
                Global.setInitialized(true);
                __startWorking();
                // The initializer reference is dropped only here, so a later resume creates a
                // fresh thread.
                mInitializer = null;
            }
            }

            super.onFinished();
		}

        @Override
		public void onFailure() {
            // The language dialog is dismissed before failure handling runs;
            // onInitializationFailure is the subclass hook.
            if (mLanguageDialog != null && mLanguageDialog.isShowing()) {
                mLanguageDialog.dismiss();
                mLanguageDialog = null;
            }

            super.onFailure();
            onInitializationFailure();
        }
	}

	private void __initialize() {
		// All registered background threads are removed before Global is set up with the database
		// from __getBaseDb.
		BackgroundThread.removeAll();
		Global.initialize(__getBaseDb());
	}

    protected abstract boolean initialize();

	/**
	 * Splash screen shown during initialization; keeps portrait orientation while shown.
	 */
	public class SplashScreen extends Replacement {
        /**
         * The orientation requested before the splash entered; leave restores it.
         */
        private int mStartingOrientation;
		public SplashScreen(InterfaceScreenActivity in, int lay) {
			super(in, lay);
			mForcedClearOnLeave = true;
		}

        @Override
        public void enter() {
            super.enter();
            mStartingOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        @Override
        public void leave() {
            setRequestedOrientation(mStartingOrientation);
            super.leave();
        }
    }

	protected Integer getInitState() {
		// Returns the raw bit set, not a single state.
		return mState;
	}

	// Reusable abstract

	protected abstract AbsScreen getStartingScreen();


	@Override
	public void onPause() {
        // Set first, so a __startWorking posted by the initializer does nothing while the activity
        // is paused.
        synchronized (mStateLock) { mState |= STATE_PAUSING; }

        if (mInitializer != null) mInitializer.pause();
        if (mLanguageDialog != null) {
            mLanguageDialog.dismiss();
            mLanguageDialog = null;
            // The language dialog is closed and its bit cleared.
            mState &= STATE_MASK & ~STATE_LANGUAGE_SELECT;
        }

        BackgroundThread.pauseAll();

        // Unregisters the connection receiver.
        onStopWorking();
		super.onPause();
	}

	@Override
	public void onStop() {
		__stop();
		super.onStop();
	}

    protected void beforeStop() { }

    private void __stop() {
		// beforeStop is the subclass hook and runs before Global.stop.
		beforeStop();
		Global.stop();
	}

    /**
     * Reset screen activity
     */
    @Override
    public void reset() {
        // Acts only in the exact working state. A ScreenGroup is first taken back to its first
        // screen, and then the screen is recycled and shown.
        if (mState == STATE_WORKING) {
            if (mScreen instanceof ScreenGroup)
                ((ScreenGroup)mScreen).goBackToFirst();
            super.reset();
        }
    }

    public AbsScreen getSplashScreen_2() {
        return new SplashScreen(this, mSplashRes);
    }
    
    @Override
    public void onStartWorking() {
        if (mSettingsChanged)
            onSettingsChanged();
    }

    @Override
    public void beforeStartWorking() {
        Global.settings.forceLocale(this);
        if (Global.connectionChecker != null)
            Global.connectionChecker.registerReceiver(this);
    }

    public void onStopWorking() {
        if (Global.connectionChecker != null) {
            Global.connectionChecker.unregisterReceiver();
        }
    }

    private void __startWorking() {
        // Does nothing while pausing or before Global is initialized. Otherwise it applies the
        // locale and registers for connection changes, and replaces all state bits with
        // STATE_WORKING. The splash leaves, restoring orientation, before the real content is set
        // and the screen entered. Background threads are then resumed, and the onStartWorking hook
        // runs.
        if ((mState & STATE_PAUSING) == 0) {
            if (Global.isInitialized()) {
                beforeStartWorking();
                mState = STATE_WORKING;
                if (mSplashScreen != null) {
                    mSplashScreen.leave();
                    mSplashScreen = null;
                }
                setContentView();
                mScreen.enter();
                BackgroundThread.resumeAll();
                onStartWorking();
            }
        }
    }

    protected void setContentView() {
        View contentView;
        // A group supplies its container; any other screen builds its root first. The content is
        // set only when the view has no parent yet, for example when it was never attached.
        if (mScreen instanceof AbsScreenGroup)
            contentView = ((AbsScreenGroup) mScreen).getContainer();
        else {
            mScreen.createRoot();
            contentView = mScreen.getRoot();
        }
        if (contentView.getParent() == null)
            setContentView(contentView);
    }

    protected void showLoadingDialog(InitializationThread thread) {
        // A dialog is created only when the thread has none, and it cannot be cancelled.
        if (thread.getDialog() == null) {
            ProgressDialog dialog = BackgroundThreadWDialog.getNewDialog(this, R.string.x_loading_please_wait);
            dialog.setCancelable(false);
            thread.setDialog(dialog);
            thread.showDialog();
        }
    }


    protected void onInitializationFailure() { }

	@Override
	public void onConnectionChanged(boolean connected) {
		// onConnectionValidated runs only on a change from a known disconnected state to
		// connected.
		if (mConnectionState != null && connected != mConnectionState)
			if (connected)
				onConnectionValidated();
		mConnectionState = connected;
	}

	public void onConnectionValidated() {
		// Forwarded only in the exact working state with a screen.
		if (mState == STATE_WORKING && mScreen != null)
			mScreen.onConnectionValidated();
	}

    protected void onSettingsChanged() {
        mSettingsChanged = false;
        renewOptionsMenu();
        boolean saved = mForcedInitDialog;
        // The forced-dialog flag is set only for the duration of reset and then restored.
        mForcedInitDialog = true;
        reset();
        mForcedInitDialog = saved;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Global is re-established first, because results arrive before onResume runs.
        ensureGlobal();

    	switch (requestCode) {
    	case Defines.ACTIVITY_ID_SETTINGS:
            // A settings change is only flagged here; onStartWorking applies it once the activity
            // works again.
            if (Global.settings.onSettingsChanged(this, resultCode, data))
                mSettingsChanged = true;
    		break;
    	default:
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is offered only while the working bit is set.
        return (mState & STATE_WORKING) != 0 && super.onPrepareOptionsMenu(menu);
    }
}
