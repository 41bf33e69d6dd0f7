package ds.framework.data;

import android.database.Cursor;

import ds.framework.db.ConditionTree;
import ds.framework.db.TableSelect;

public abstract class AbsDataLoader {
	protected Cursor mCursor;
	protected TableSelect mQuery;

	public AbsDataLoader() {
	}

	/**
	 * Must run before any load, exists or count; recycle() clears the query again.
	 */
	public void initialize() {
		mQuery = createBaseQuery();
		finalizeQuery();
	}

	public Cursor getCursor() {
		return mCursor;
	}
	
	public Cursor getLoadedCursor(){
		load();
		return mCursor;
	}

	public TableSelect getQuery() {
		return mQuery;
	}
	
	protected abstract TableSelect createBaseQuery();
	protected void finalizeQuery() {};
	public void load(){
		// a cursor of an earlier load is closed before it is replaced
		if(mCursor != null) mCursor.close();
		mCursor = mQuery.select();
	}

	/** Checks if rows with this condition exist. 
	  * Before checking it modifies limit (it sets it to 1).
	  *  **/
	public boolean exists(){
		mQuery.setLimit(1);
		return mQuery.count()>0;
	}
	
	public void loadById(int id){
		mQuery.filterById(id);
		load();
	}
	
	public void loadFirst(){
		mQuery.setLimit(1);
		load();
	}
	
	public void loadByCondition(ConditionTree conditions){
		mQuery.filter(conditions);
		load();
	}
	
	/**
	 * Closes the cursor and drops the query; call initialize() again before reuse.
	 */
	public void recycle() {
		if(mCursor != null){
			mCursor.close();
			mCursor = null;
		}
		mQuery = null;
	}

}
