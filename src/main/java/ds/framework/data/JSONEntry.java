/*
 * Copies values from a JSONObject into the entry's typed fields, one field per key, and then
 * recycles, which drops both the JSON object and the field map.
 */
package ds.framework.data;

import ds.framework.datatypes.Datatype;
import ds.framework.datatypes.WInteger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONEntry extends Entry {
	protected JSONObject mDataJSON;
	public final WInteger id = new WInteger();

	public void fillFromJSON(JSONObject values){
		mDataJSON = values;
		fill();
	}
	
	@Override
	public void fill(){
		HashMap<String, Datatype<?>> fields = getFields();
		for (Map.Entry<String, Datatype<?>> field : fields.entrySet()) {
			fillHolderFromJSON(field.getValue(), field.getKey());
		}
		recycle();
	}
	
	protected void fillHolderFromJSON(Datatype<?> holder, String key){
		try{
			// Type 0 reads an int, 2 a boolean, and anything else a string. A missing or
			// unconvertible key throws JSONException, which is swallowed, so that field keeps its
			// value while the rest still fill.
			switch(holder.getType()){
				case 0:
					((Datatype<Integer>) holder).set(mDataJSON.getInt(key));
					break;
				case 2:
					((Datatype<Boolean>) holder).set(mDataJSON.getBoolean(key));
					break;
				default:
					((Datatype<String>) holder).set(mDataJSON.getString(key));
			}
		}catch(JSONException ignoreException){}
	}
	
	@Override
	public void recycle() {
		super.recycle();
		mDataJSON = null;
	}
}
