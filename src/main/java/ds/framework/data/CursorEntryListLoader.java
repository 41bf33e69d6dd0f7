/*
 * Runs a list query and turns its rows either into CursorEntry objects or into an int array of
 * ids. Each public load sets the mode, initializes a fresh query, loads (which calls fill), then
 * recycles, so no cursor or query outlives the call. With a target list, fill adds one entry from
 * getRowEntry per row; with no list, fill copies the first column of every row into the id array.
 */
package ds.framework.data;

import android.util.Log;

import ds.framework.data.interfaces.CursorEntryListLoaderInterface;
import ds.framework.datatypes.Datatype;

import java.util.HashMap;

abstract public class CursorEntryListLoader extends AbsCursorEntryLoader implements CursorEntryListLoaderInterface{
	public static final int LOAD_ALL = -1;
	
	private CursorEntryList mList;
	private int[] mIdList;
	boolean mLoadingIds;
	
	public CursorEntryListLoader(){
	}
	
	public CursorEntryList loadList(){
		mLoadingIds = false;
		CursorEntryList list = new CursorEntryList();
		mList = list;
		initialize();
		load();
		recycle();
		return list;
	}
	
	@Override
	public int[] loadIdList() {
		mLoadingIds = true;
		initialize();
		load();
		// The array is read before recycle, which nulls it.
		int[] list = mIdList;
		recycle();
		return list;
	}
	
	public void loadList(CursorEntryList list){
		loadList(list, false);
	}
	
	public void loadList(CursorEntryList list, boolean append){
		mLoadingIds = false;
		mList = list;
		initialize();
		if(!append)
			mList.clear();
		load();
		recycle();
	}
	
	public boolean exists(){
		initialize();
		return super.exists();
	}
	
	public void recycle(){
		super.recycle();
		mIdList = null;
		mList = null;
	}

	public HashMap<String, Datatype<?>> getFields(){
		// fields from rowEntry
		return getRowEntry().getFields();
	}
	
	public int countByQuery(){
		return countByQuery(false); 
	}
	
	public int countByQuery(boolean withoutLimitAndFilter){
		// A query is built only when none exists; after a load has recycled it, a fresh one is
		// built here.
		if(mQuery == null){
			initialize();
		}
		return mQuery.count(withoutLimitAndFilter);
	}
	
	@Override
	protected boolean fill(){
		boolean status = true;
		if(mList == null){
			// fill only id's
			status = fillIds();
		}else{
			// With no rows the loader recycles and fill returns true, leaving the list unchanged.
			if(!this.mCursor.moveToFirst()){
				recycle();
			}else{
				do{
					// getRowEntry must return a new entry on each call, since every row's entry is
					// added to the list.
					CursorEntry entry = getRowEntry();
					try{
						entry.fillFromCursor(this.mCursor, mQuery.getSelect());
					}catch(Exception e){
						Log.e("setFieldsFromCursor", ": " + e.getMessage());
						entry.recycle();
						this.recycle();
						return false;
					}
					mList.add(entry);
				}
				while(this.mCursor.moveToNext());
			}
		}
		return status;
	}
	
	protected boolean fillIds(){
			mCursor.moveToFirst();
			int sC = mCursor.getCount();
			mIdList = new int[sC];
			for(int i=0;i<sC;i++){
				mIdList[i] = mCursor.getInt(0);
				mCursor.moveToNext();
			}
			return true;
	}
	
	@Override
	protected void makeSelect(){
		if(!mLoadingIds){
			super.makeSelect();
		}else{
			mQuery.select(getIdFieldName());
		}
	}
	
	protected String getIdFieldName(){
		// The default order-by column serves as the id column.
		return mQuery.defaultOrderBy();
	}
	
	public abstract CursorEntry getRowEntry();

}
