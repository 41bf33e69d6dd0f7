/*
 * Fetches one data set's entries in the background and reports the outcome to a listener. runCycle
 * downloads a SEQUENCE reply, onCycleFinished applies it and updates the set's maximum count, and
 * onFinished or onFailure then call the listener, restarting the download when the reply was
 * stale.
 */
package mivevel.ds.mobessence.io;

import mivevel.ds.mobessence.data.DataSet;

import ds.framework.io.BackgroundThread;

public class SequenceLoader
        extends BackgroundThread {
    private DataSet mDataSet;
    private Communication mComm;
    private OnSequenceLoadedListener mOnSequenceLoadedListener;
    private int mResult;

    public SequenceLoader(DataSet dataSet,
                          OnSequenceLoadedListener listener) {
        super(false);
        mDataSet = dataSet;
        mOnSequenceLoadedListener = listener;
    }

    @Override
    protected boolean runCycle() {
        mComm = new Communication(Communication.SEQUENCE,
                mDataSet.getDataType());
        mComm.setDataSetContainer(mDataSet.getContainer());
        // A sequence is always requested from timestamp 0.
        mResult = mComm.load(0);
        return true;
    }

    @Override
    protected boolean onCycleFinished() {
        boolean valid = false;

        // A bad passcode still delivers a payload, so it is applied like OK; mResult then holds
        // the parse result, such as NEED_RELOAD.
        if (mResult == Communication.OK || mResult == Communication.BAD_PASSCODE) {
            mResult = mComm.parse();
            mDataSet.setMaxCount();
            valid = true;
        } else {
            // An empty or deleted set counts as valid with zero entries.
            if (mResult == Communication.EMPTY) {
                mDataSet.setMaxCount(0);
                valid = true;
            }
        }
        return valid;
    }

    @Override
    public void onFinished() {
        mOnSequenceLoadedListener.onLoad();
    }

    @Override
    public void onFailure() {
        switch (mResult) {
            case Communication.NO_CONNECTION:
                mOnSequenceLoadedListener.onNoConnection();
                break;
            case Communication.NEED_RELOAD:
                // Restarts the thread to fetch a fresh sequence.
                start();
                break;
            default:
                mOnSequenceLoadedListener.onLoad();
        }
    }

    public interface OnSequenceLoadedListener {
        void onLoad();

        void onNoConnection();
    }
}
