/*
 * Holds named typed fields that subclasses define lazily. getFields calls defineFields only while
 * the map is empty, and recycle empties the map so the next getFields defines the fields again.
 * Adding a field under an existing key replaces its value.
 */
package ds.framework.data;

import ds.framework.datatypes.Datatype;

import java.util.HashMap;

abstract public class Entry {
	private final HashMap<String, Datatype<?>> mFields;
	
	public Entry(){
	    mFields   = new HashMap<String, Datatype<?>>();
	}
	
	public void addField(Field field){
		mFields.put(field.key, field.value);
	}
	
	public void addFields(Field... fields){
		for(Field field: fields){
			mFields.put(field.key, field.value);
		}
	}
	
	public static class Field{
		String key;
		Datatype<?> value;
		public Field(String key, Datatype<?> field){
			this.key   = key;
			this.value = field;
		}
	}
	
	abstract public void defineFields();
	
	public HashMap<String, Datatype<?>> getFields(){
		if (mFields.size() == 0){
			defineFields();
		}
		return mFields;
	}
	
	abstract public void fill();

	public void recycle() {
		mFields.clear();
	}
}
