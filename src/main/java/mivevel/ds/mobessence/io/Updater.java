/*
 * Keeps local data current by downloading updates in a background loop, falling back to a full
 * initial load when no data is stored. runCycle compares the time since the last try with the
 * update interval and either shortens the next wait or starts a download; onCycleFinished applies
 * a valid reply, stores its timestamp and notifies the listener. Last try and first-start state
 * live in shared preferences, the last update timestamp goes through MEGlobal, and dialogs and
 * listener calls are posted through mHandler.
 */
package mivevel.ds.mobessence.io;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;

import mivevel.ds.mobessence.MEGlobal;
import mivevel.ds.mobessence.R;
import mivevel.ds.mobessence.Settings;
import mivevel.ds.mobessence.data.DataSetContainer;

import ds.framework.common.IDate;

public class Updater extends ds.framework.io.BackgroundThread {
    /**
     * Keeps the new-version popup to at most one per instance.
     */
    boolean mNewIndustryPopupShown = false;
    protected final Context mContext;
    protected DataSetContainer mDataSetContainer;
    private ProgressDialog mLoadingDialog;
    private boolean mValid;
    private Communication mComm;
    /**
     * Timestamp of the last applied update; 0 means no data and 1 marks an initial load in
     * progress, so any value below 2 leads to a full load.
     */
    private Integer mLastUpdate;
    /**
     * Seconds timestamp of the last download attempt, persisted under "updater - last_try".
     */
    private int mLastTry;
    private OnUpdateListener mOnUpdateListener;
    protected boolean mFirstStart;

    public Updater(Context context) {
        mContext = context;
        loadLastTry();
    }

    public int getLastUpdate() {
        // Loads the stored timestamp on first use.
        if (mLastUpdate == null) {
            loadLastUpdate();
        }
        return mLastUpdate;
    }

    /**
     * Requires mLastUpdate to be loaded. Updates at once when nothing is stored or the interval,
     * less one second of slack, has passed; with a 60000 ms interval a try 59 s ago qualifies.
     */
    public void loadFirstUpdate() {
        long now = new IDate().getTimestamp();
        long elapsed = (now - mLastTry) * 1000;
        if (mLastUpdate.intValue() == 0 || elapsed >= ds.framework.Global.settings.updateInterval - 1000) {
            loadInitialOrUpdate(Communication.UPDATE);
        }
    }

    public void loadInitialDataSet() {
        try {
            // Empties the language tables so the initial data set replaces them; failures are only
            // printed.
            ds.framework.Global.db.truncateLanguageTables();
            loadInitialOrUpdate(Communication.INITIAL);
        } catch (Exception e) {
            if (ds.framework.Global.settings != null) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads and applies an INITIAL or UPDATE reply on the calling thread.
     */
    private void loadInitialOrUpdate(int type) {
        try {
            Communication comm = getNewCommunication();

            // An interval of -1 makes updating one-shot: once real data exists, no further
            // download happens.
            if (ds.framework.Global.settings.updateInterval == -1 && mLastUpdate > 2) {
                return;
            }

            // An interval of 0 permits this one download, then becomes -1.
            if (ds.framework.Global.settings.updateInterval == 0) {
                ds.framework.Global.settings.updateInterval = -1;
            }

            int now = new IDate().getTimestamp();
            comm.setType(type);
            int commLoadResult = comm.load(mLastUpdate);

            switch (commLoadResult) {
                case Communication.BAD_PASSCODE:
                case Communication.OK:
                    if (mFirstStart && comm.getFirstStartSuccess()) {
                        onFirst();
                    }
                    break;

                case Communication.NEW_VERSION:
                    popupNewIndustryVersion();
                    hideLoadingDialog();
                    return;
                case Communication.NO_CONNECTION:
                    requestInterrupt();
                    hideLoadingDialog();
                    return;
                case Communication.NEW_DATASET:
                    // A new data set discards the stored timestamp and reloads everything through
                    // loadInitialDataSet, which calls back here with INITIAL.
                    mLastUpdate = 0;
                    mValid = false;
                    loadInitialDataSet();
                    return;
            }
            // EMPTY or ERROR also reach parse, but with no payload it returns ERROR and nothing is
            // saved.
            int parseResult = comm.parse();
            // The attempt time is recorded even when applying failed.
            setLastTry(now);

            if (parseResult != Communication.ERROR && parseResult != Communication.INTERRUPTED) {
                saveLastUpdate(parseResult);
                postOnUpdate();
            }
            if (commLoadResult == Communication.BAD_PASSCODE) {
                popupBadPasscode();
            }
            ((Settings) ds.framework.Global.settings).afterUpdate();

        } catch (NullPointerException e) {
            if (ds.framework.Global.settings != null) {
                e.printStackTrace();
            }
        }
    }

    public void setOnUpdateListener(
            OnUpdateListener updateListener) {
        mOnUpdateListener = updateListener;
    }

    public void removeOnUpdateListener() {
        mOnUpdateListener = null;
    }

    private void setLastUpdate(int time) {
        // Any new timestamp clears mValid, so onCycleFinished won't parse again until a new
        // download sets it.
        mValid = false;
        mLastUpdate = time;
    }

    public void saveLastUpdate(int time) {
        setLastUpdate(time);
        MEGlobal.saveLastUpdate(time);
    }

    private void loadLastUpdate() {
        setLastUpdate(MEGlobal.getLastUpdate());
    }

    private void setLastTry(int time) {
        mLastTry = time;
        SharedPreferences.Editor editor = ds.framework.Global.settings.getPreferencesEditor();
        editor.putInt("updater - last_try", mLastTry);
        editor.commit();
    }


    private void onFirst() {
        SharedPreferences.Editor editor = ds.framework.Global.settings.getPreferencesEditor();
        // Communications created afterwards no longer send firststart.
        mFirstStart = false;
        editor.putBoolean("update - first start", mFirstStart);
        editor.commit();
    }

    private void loadLastTry() {
        mLastTry = ds.framework.Global.settings.getPreferences().getInt("updater - last_try", 0);
        mFirstStart = ds.framework.Global.settings.getPreferences().getBoolean("update - first start", true);
    }

    public void reset() {
        // Rereads the persisted last try, first-start flag and last update.
        super.reset();
        loadLastTry();
        loadLastUpdate();
    }

    /**
     * Decides each cycle whether to wait or download; true follows a download attempt, with mValid
     * telling onCycleFinished whether a reply is ready, false a wait or a stop.
     */
    public boolean runCycle() {
        Log.d("ME - updater", "starting cycle - last update at: " + mLastUpdate);

        // One Communication is kept across cycles, so it keeps the first-start flag from its
        // creation.
        if (mComm == null) {
            mComm = getNewCommunication();
            mComm.setType(Communication.UPDATE);
        }
        int nowTimestamp = new IDate().getTimestamp();

        if (ds.framework.Global.settings == null) {
            return false;
        }
        // With a one-shot interval and data present, mContinuous is cleared and the loop stops.
        if (mLastUpdate != 0 && ds.framework.Global.settings.updateInterval == -1) {
            mContinuous = false;
            return false;
        }
        // Seconds converted to milliseconds; e.g. interval 3600000 and last try 1000 s ago gives
        // elapsed 1000000 < 3599000, so the next wait is 2600000 ms.
        long elapsed = (nowTimestamp - mLastTry) * 1000L;


        if (mLastUpdate > 0 && elapsed < ds.framework.Global.settings.updateInterval - 1000) {
            long sleep = ds.framework.Global.settings.updateInterval - elapsed;
            setLoadInterval(sleep);
            Log.d("ME - updater", "cycle unfinished - elapsed: " + elapsed + " ms - sleeping: " + sleep + " ms more");
        } else {
            setLoadInterval(ds.framework.Global.settings.updateInterval);
            setLastTry(nowTimestamp);

            // Below 2 there is no usable data, so 1 is set and the full initial data set is
            // loaded.
            if (mLastUpdate < 2) {
                mLastUpdate = 1;
                loadInitialDataSet();
            } else {
                showLoadingDialog();

                int loadResult = mComm.load(mLastUpdate);
                switch (loadResult) {
                    case Communication.NEW_VERSION:
                        popupNewIndustryVersion();
                        mValid = false;
                        break;
                    case Communication.NEW_DATASET:
                    case Communication.BAD_PASSCODE:
                        // The rerun finds the timestamp no longer above 0 and goes straight to the
                        // initial load.
                        mLastUpdate = 0;
                        mValid = false;
                        return runCycle();
                    case Communication.NO_CONNECTION:
                        // Falls through to mark the cycle invalid.
                        requestInterrupt();
                        hideLoadingDialog();
                    default:
                        mValid = false;
                        break;
                    case Communication.OK:
                        mValid = true;
                        break;
                }

                if (ds.framework.Global.settings.updateInterval == 0) {
                    ds.framework.Global.settings.updateInterval = -1;
                }

                return true;
            }
            return true;
        }
        return false;
    }

    protected Communication getNewCommunication() {
        Communication comm = new Communication();
        // Each new Communication gets the current first-start flag and data set container.
        comm.setFirstStart(mFirstStart);
        comm.setDataSetContainer(mDataSetContainer);
        return comm;
    }

    /**
     * Applies a valid cycle's reply; false on ERROR or an invalid cycle, and the timestamp is
     * saved and announced only when it changed.
     */
    public boolean onCycleFinished() {
        if (mValid) {
            int lastUpdate = mComm.parse();
            hideLoadingDialog();
            if (lastUpdate == Communication.ERROR) {
                return false;
            }
            ((Settings) ds.framework.Global.settings).afterUpdate();

            if (mLastUpdate == lastUpdate) {
                return true;
            } else {
                saveLastUpdate(lastUpdate);
                postOnUpdate();
            }
            return true;
        } else {
            hideLoadingDialog();
            return false;
        }
    }

    private void postOnUpdate() {
        if (mOnUpdateListener != null) {
            // The listener runs on mHandler's thread, not the download thread.
            mHandler.post(new Runnable() {
                public void run() {
                    mOnUpdateListener.onUpdate();
                }
            });
        }
    }

    private void popupBadPasscode() {
        mHandler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.x_error_title_bad_passcode)
                        .setMessage(R.string.x_error_bad_passcode)
                        .setCancelable(true)
                        .setNeutralButton(R.string.x_s_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    public void setDataSetContainer(DataSetContainer dataSetContainer) {
        mDataSetContainer = dataSetContainer;
    }

    protected void showLoadingDialog() {
        showLoadingDialog(mContext.getString(R.string.x_loading_please_wait));
    }

    protected synchronized void showLoadingDialog(final CharSequence loadingString) {
        mHandler.post(new Runnable() {
            public void run() {
                // Runs on mHandler's thread; a dialog already showing is reused instead of
                // stacked.
                if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
                    mLoadingDialog = ProgressDialog.show(mContext, "", loadingString, true);
                    mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             KeyEvent event) {
                            // Marks the first search key press handled; other keys keep their
                            // default behaviour.
                            return keyCode == KeyEvent.KEYCODE_SEARCH
                                    && event.getRepeatCount() == 0;
                        }
                    });
                }
            }
        });
    }

    protected synchronized void hideLoadingDialog() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }

            }
        });
    }

    public void onConnectionValidated() {
        // Turns the in-progress marker back into 0, meaning no data.
        if (mLastUpdate == 1) {
            mLastUpdate = 0;
        }
    }

    public void popupNewIndustryVersion() {
        if (!mNewIndustryPopupShown) {
            mNewIndustryPopupShown = true;
            mHandler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.x_error_new_version_available)
                            .setCancelable(false)
                            .setNeutralButton(R.string.x_s_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        }
    }

    public interface OnUpdateListener {
        void onUpdate();
    }
}
