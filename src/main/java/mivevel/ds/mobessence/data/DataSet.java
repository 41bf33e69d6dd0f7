/*
 * Holds one data type's cursor list and loader, with an expected total count (mMaxCount) that
 * decides whether every item has been downloaded. downloadSequence does one of three things:
 * reports completion at once, joins a running SequenceLoader, or starts a new one. A new loader's
 * wrapper listener passes the outcome to every registered listener and then clears them. The
 * listener list also serves as the lock shared by reset, downloadSequence and those callbacks.
 */
package mivevel.ds.mobessence.data;

import android.os.Handler;

import mivevel.ds.mobessence.io.SequenceLoader;
import mivevel.ds.mobessence.io.SequenceLoader.OnSequenceLoadedListener;

import ds.framework.data.CursorEntryList;
import ds.framework.data.CursorEntryListLoader;

import java.util.ArrayList;

public class DataSet {
	private final String mDataType;
	private final CursorEntryList mList;
	private final CursorEntryListLoader mLoader;
	private DataSetContainer mContainer;
	private int mMaxCount;
	private boolean mCountValid = false;
	private boolean mAllLoaded = false;
	
	private SequenceLoader mSequenceLoader;
	private final ArrayList<OnSequenceLoadedListener> mOnSequenceLoadedListeners = new ArrayList<OnSequenceLoadedListener>();
	
	public DataSet(String dataType, CursorEntryList list, CursorEntryListLoader loader) {
		mList = list;
		mLoader = loader;
		mDataType = dataType;
		reset();
	}
	
	public DataSet(String dataType, CursorEntryListLoader loader) {
		this(dataType, new CursorEntryList(), loader);
	}
	
	public CursorEntryListLoader getLoader() {
		return mLoader;
	}

	public void setContainer(DataSetContainer container) {
		mContainer = container;
	}
	
	public DataSetContainer getContainer() {
		return mContainer;
	}
	
	public String getDataType() {
		return mDataType;
	}
	
	public void reset() {
		synchronized(mOnSequenceLoadedListeners) {
			stopDownload();
			mCountValid = false;
			mAllLoaded = false;
			// -1 marks the total count as unknown.
			mMaxCount = -1;
			mOnSequenceLoadedListeners.clear();
		}
	}
	
	public synchronized int getMaxCount() {
		return mMaxCount;
	}
	
	public synchronized void setMaxCount() {
		// Takes the count from the loader's query, but leaves mCountValid as it was.
		mMaxCount = mLoader.countByQuery(true);
		mAllLoaded = false;
	}

	public synchronized void setMaxCount(int maxCount) {
		mMaxCount = maxCount;
		// setMaxCount(-1) marks the count invalid, so checkDownloadState returns false until a
		// real count is set.
		mCountValid = mMaxCount != -1;
		mAllLoaded = false;
	}
	
	public boolean checkDownloadState() {
		// With a valid count of 20 and a query that also counts 20, this becomes true. It then
		// stays true on later calls until reset or a setMaxCount clears it. An invalid count
		// always gives false.
		mAllLoaded = mCountValid && (mAllLoaded || (mMaxCount == mLoader.countByQuery(true)));
		
		return mAllLoaded;
	}
	
	public void load() {
		mLoader.loadList(mList);
	}

	public CursorEntryList getData() {
		return mList;
	}

	public CursorEntryList getList() {
		return mList;
	}
	
	public CursorEntryList getListClone() {
		return (CursorEntryList) this.mList.clone();
	}

	public void downloadSequence(final OnSequenceLoadedListener listener) {
		synchronized(mOnSequenceLoadedListeners) {
			if(checkDownloadState()) {
				// Handler() binds to the calling thread's Looper, so this caller needs one.
				// Posting runs onLoad after this call returns, not inside it.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onLoad();
					}
				});
				
				return;
			}
			
			// join a loader that is still running
			if(mSequenceLoader != null) {
				// A caller joins a running loader and is added only once.
				synchronized(mSequenceLoader) {
					// A caller joins a running loader and is added only once, so
					// no second download starts.
					if(mSequenceLoader.getState() == SequenceLoader.RUNNING) {
						if(!mOnSequenceLoadedListeners.contains(listener)) {
							mOnSequenceLoadedListeners.add(listener);
						}
						
						return;
					}
				}
			}
			
			// The wrapper holds the same lock, so it cannot dispatch before the first listener is
			// added below.
			OnSequenceLoadedListener wrapperListener = new SequenceLoader.OnSequenceLoadedListener() {
				@Override
				public void onLoad() {
					synchronized (mOnSequenceLoadedListeners) {
						for( OnSequenceLoadedListener l : mOnSequenceLoadedListeners) {
							l.onLoad();
						}
						
						mOnSequenceLoadedListeners.clear();
						mSequenceLoader = null;
					}
				}
				
				@Override
				public void onNoConnection() {
					synchronized (mOnSequenceLoadedListeners) {
						for( OnSequenceLoadedListener l : mOnSequenceLoadedListeners) {
							l.onNoConnection();
						}						
						
						mOnSequenceLoadedListeners.clear();
						mSequenceLoader = null;
					}
				}
			};
			
			mSequenceLoader = new SequenceLoader(this, wrapperListener);
			mOnSequenceLoadedListeners.add(listener);
			mSequenceLoader.start();
		}
	}
	
	public void stopDownload() {
		if(mSequenceLoader != null) {
			// Only requests the interrupt and does not wait. Dropping the reference makes
			// isDownloading return false at once.
			mSequenceLoader.requestInterrupt();
			mSequenceLoader = null;
		}
	}
	
	public boolean isDownloading() {
		return mSequenceLoader != null && mSequenceLoader.getState() == SequenceLoader.RUNNING;
	}	
}
