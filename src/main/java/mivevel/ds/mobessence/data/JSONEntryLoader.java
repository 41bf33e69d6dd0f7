package mivevel.ds.mobessence.data;

import android.content.ContentValues;
import android.database.Cursor;

import mivevel.ds.mobessence.io.Communication;

import ds.framework.data.JSONEntry;
import ds.framework.db.Condition;
import ds.framework.db.DbQuery;
import ds.framework.io.BackgroundThread;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONEntryLoader {
	private JSONEntry mJSONEntry;
	private JSONObject mFromCache;
	private String mDataType;
	private Communication mComm;
	
	private EntryLoaderThread mEntryLoaderThread;

	public JSONEntryLoader(String dataType) {
		mDataType = dataType;
	}
	
	public void setDataType(String dataType) {
		mDataType = dataType;
	}
	
	public synchronized void load(JSONEntry entry, JSONEntryLoaderListener listener) {
		// Any running fetch is interrupted first so its result cannot overwrite the new entry.
		requestInterrupt();
		mJSONEntry = entry;
		mFromCache = getFromCache(entry.id.get().intValue());
		
		if(mFromCache != null) {
			if( fill() ) {
				listener.onEntryLoaded();

			} else {
				// ERROR means the cached JSON could not fill the entry.
				listener.onFailure(Communication.ERROR);
			}
			
		} else {
			mEntryLoaderThread = new EntryLoaderThread(listener);
			mEntryLoaderThread.start();
		}
	}

	public boolean fill() {
		JSONObject JSON = mFromCache;
		
		// Without a cache hit, the response is used only if parse returns OK; the new JSON is
		// cached before use.
		if(JSON == null && mComm.parse() == Communication.OK) {
			JSON = mComm.getEntryJSON();
			
			cache(JSON);
		}
		
		if(JSON == null) {
			return false;
		}
		
		mJSONEntry.fillFromJSON(JSON);
		
		return true;
	}
	
	public void requestInterrupt() {
		if(mEntryLoaderThread != null) {
			mEntryLoaderThread.requestInterrupt();
		}
	}
	
	public void cache(JSONObject JSON) {
		int id = -1; 

		try {
			// JSON without an integer "id" is not cached.
			id = JSON.getInt("id");
		} catch (Exception e) {
			return;
		}

		DbQuery query = new DbQuery();
		query.table("cache_" + mDataType);
		String cacheIdColumnName = getCacheIdColumnName();
		query.setDefaultOrderBy(cacheIdColumnName);
		
		// More than 50 rows triggers deleting the first 6 in cache-id order. The column name drops
		// the last 5 characters of the data type and adds "id", which does not match
		// getCacheIdColumnName.
		if ( query.count() > 50 ) {
			query.deleteFirstBy(mDataType.substring(0, mDataType.length() - 5) + "id", 6);
		}
		
		ContentValues cv = new ContentValues();
		cv.put(cacheIdColumnName, id);
		cv.put("json", JSON.toString());
		query.insert(cv);
	}

	private JSONObject getFromCache(int id) {
		DbQuery query = new DbQuery();
		query.table("cache_" + mDataType);
		query.select("json");
		query.filter(new Condition(getCacheIdColumnName(), id));  

		Cursor c = query.select();

		// No cached row, or JSON that does not parse, both give null and cause a network load.
		if ( !c.moveToFirst() ) {
			c.close();
			return null;
		}

		try {
			return new JSONObject(c.getString(0));
		} catch (JSONException e) {
			return null;
		} finally {
			c.close();
		}
	}
	
	protected String getCacheIdColumnName() {
		// For example, "news_entry" gives "news_id".
		return mDataType.replace("_entry", "") + "_id";
	}
	
	public interface JSONEntryLoaderListener {
		public void onEntryLoaded();
		public void onFailure(int communicationStatus);
	}
	
	protected class EntryLoaderThread extends BackgroundThread {
		private JSONEntryLoaderListener mListener;
		private int mResult;
		// Each thread has its own communication; the loader takes it over when this thread fills.
		private Communication mComm;
		
		public EntryLoaderThread(JSONEntryLoaderListener listener) {
			super(false);
			mListener = listener;
		}

		@Override
		protected boolean runCycle() {
			mComm = new Communication(Communication.ENTRY, mDataType, mJSONEntry.id.get());
			mResult = mComm.load(0);
			
			// Results OK and BAD_PASSCODE both count as a successful cycle; any other result goes to
			// onFailure with that code.
			return mResult == Communication.OK || mResult == Communication.BAD_PASSCODE;
		}

		@Override
		protected boolean onCycleFinished() {
			synchronized (JSONEntryLoader.this) {
				// A thread that a newer load replaced fills nothing, as the entry is another one.
				if (mEntryLoaderThread != this) return false;
				JSONEntryLoader.this.mComm = mComm;
				return fill();
			}
		}

		@Override
		public void onFinished() {
			mListener.onEntryLoaded();
		}
		
		@Override
		public void onFailure() {
			mListener.onFailure(mResult);
		}
	}
}
