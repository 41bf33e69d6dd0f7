/*
 * Loads one row into a given CursorEntry, either by id or as the first row. Each entry point
 * stores the entry, initializes the query with a limit of 1 unless one is already set, then loads.
 * fill copies the first row into the entry, returns false when there is no row, and recycles in
 * every case.
 */
package ds.framework.data;

import android.util.Log;

import ds.framework.datatypes.Datatype;

import java.util.HashMap;

public abstract class CursorEntryLoader extends AbsCursorEntryLoader{
	
	private CursorEntry mEntry;

	public void loadEntry(CursorEntry entry){
		mEntry = entry;
		initialize();
		loadById(mEntry.id.get());
	}
	
	public void loadEntry(CursorEntry entry, int id){
		mEntry = entry;
		initialize();
		loadById(id);
	}
	
	public void loadFirst(CursorEntry entry){
		mEntry = entry;
		initialize();
		loadFirst();
	}
	
	public HashMap<String, Datatype<?>> getFields(){
		return mEntry.getFields();
		
	}
	
	protected void finalizeQuery() {
		if(mQuery.getLimit() == null){
			mQuery.setLimit(1);
		}
	    super.finalizeQuery();
	};
	
	@Override
	protected boolean fill(){
		boolean loaded = true;
		if(this.mCursor.moveToFirst()){
			try{
				mEntry.fillFromCursor(this.mCursor, mQuery.getSelect());
			}catch(Exception e){
				Log.e("setFieldsFromCursor", "" + e.getMessage());
				recycle();
				return false;
			}
			recycle();
			
		}else{
			recycle();
			loaded = false;
		}
		return loaded;
	}
	
	public void recycle(){
		// mEntry is dereferenced here, so recycle needs an entry stored by one of the load
		// methods.
		mEntry.recycle();
        mEntry = null;
        super.recycle();
	}

}
