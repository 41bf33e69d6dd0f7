/*
 * Copies one cursor row into the entry's typed fields, matching columns by name. fillFromCursor
 * keeps the cursor and column names only for the fill, and fill then recycles, which also clears
 * the field map so that the next getFields defines the fields again.
 */
package ds.framework.data;

import android.database.Cursor;

import ds.framework.data.interfaces.CursorEntryInterface;
import ds.framework.datatypes.Datatype;
import ds.framework.datatypes.WInteger;

import java.util.HashMap;

public class CursorEntry extends Entry implements CursorEntryInterface{
	protected Cursor mCursor;
	protected String[] mColumns;
	public final WInteger id = new WInteger();
	public WInteger getId(){
		return id;
	}
	
	public void fillFromCursor(Cursor cursor, String[] columns){
		mCursor = cursor;
		mColumns = columns;
		fill();
	}
	
	public void load(){
	}

	public void recycle() {
		super.recycle();
		mCursor = null;
		mColumns = null;
	}

	public void fill(){
		HashMap<String, Datatype<?>> fields = getFields();
		int sF = mColumns.length;
		for(int i=0;i<sF;i++){
			// Columns that are not field keys are skipped; i doubles as the cursor index, so the
			// names must follow the cursor's column order.
			if (fields.containsKey(mColumns[i])){
					fillFieldFromCursor(fields, i);
			}
		}
		recycle();
	}
	
	protected void fillFieldFromCursor(HashMap<String, Datatype<?>> fields, int columnIndex){
		Datatype<?> value = fields.get(mColumns[columnIndex]);
		// Code 0 reads an int, 3 a double, and 2 an int where any value above zero is true; any
		// other code reads a string.
		switch(value.getType()){
			case 0:
				((Datatype<Integer>) value).set(mCursor.getInt(columnIndex));
				break;
			case 3:
				((Datatype<Double>) value).set(mCursor.getDouble(columnIndex));
				break;
			case 2:
				((Datatype<Boolean>) value).set(mCursor.getInt(columnIndex) > 0);
				break;
			default:
				((Datatype<String>) value).set(mCursor.getString(columnIndex));
		}
	}
	
	// overrides Entry's
	@Override
	public void defineFields(){
		
	}
}
