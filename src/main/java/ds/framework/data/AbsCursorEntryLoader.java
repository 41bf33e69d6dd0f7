/*
 * Builds a query's column list from a subclass's field map and fills results right after each
 * load. finalizeQuery selects every field key as a column before the base finalizing runs, and
 * load calls fill once the new cursor is in place.
 */
package ds.framework.data;

import ds.framework.datatypes.Datatype;
import ds.framework.db.ConditionTree;

import java.util.HashMap;

abstract public class AbsCursorEntryLoader extends AbsDataLoader {
	
	protected void makeSelect(){
		HashMap<String, Datatype<?>> fields = getFields();
		String[] columns = new String[fields.size()];
		int i = 0;
		for ( String key : fields.keySet() ) {
		    columns[i++] = key;
		}
		mQuery.select(columns);
	}
	
	@Override
	public void load(){
		super.load();
		fill();
	}
	
	public void loadByCondition(ConditionTree conditions){
		// the base calls load(), which fills already
		super.loadByCondition(conditions);
	}

	protected void finalizeQuery() {
		makeSelect();
	    super.finalizeQuery();
	};
	
	public abstract HashMap<String, Datatype<?>> getFields();

	protected abstract boolean fill();
}
