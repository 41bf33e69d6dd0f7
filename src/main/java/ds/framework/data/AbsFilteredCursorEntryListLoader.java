/*
 * Keeps a CursorEntry used as a list filter. Setting only an id creates an empty entry on first
 * use, and reading the id needs a filter to be set.
 */
package ds.framework.data;

public abstract class AbsFilteredCursorEntryListLoader extends CursorEntryListLoader{
	private CursorEntry mFilterEntry;
	
	public void setEntryFilter(CursorEntry entry){
		mFilterEntry = entry;
	}
	
	public void setEntryFilterId(int id){
		if(mFilterEntry == null){
			mFilterEntry = new CursorEntry();
		}
		mFilterEntry.id.set(id);
	}
	
	public CursorEntry getEntryFilter(){
		return mFilterEntry;
	}
	
	public int getEntryFilterId(){
		return mFilterEntry.id.get();
	}

}
