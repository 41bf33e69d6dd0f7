/*
 * Map from data-type key to DataSet. Each set's max count is kept in the "datapackage" shared
 * preferences under its key. put restores the stored count into the set, or -1 if none is stored.
 * reset and setMaxCountFor write counts back. The preferences are static and shared by all
 * containers; the first container opens them with its context.
 */
package mivevel.ds.mobessence.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class DataSetContainer extends HashMap<String, DataSet> {
	private static final long serialVersionUID = -7801336649038434079L;
	private static SharedPreferences mPreferences = null;
	private SharedPreferences.Editor mPreferencesEditor;
	
	public DataSetContainer(Context callerContext) {
		if(mPreferences == null) {
			mPreferences = callerContext.getSharedPreferences("datapackage", Context.MODE_PRIVATE);
		}

		mPreferencesEditor = mPreferences.edit();
	}

	@Override
	public DataSet put(String dataType, DataSet dataSet) {
		// The stored count is restored before the set enters the map.
		dataSet.setMaxCount(mPreferences.getInt(dataType, -1));
		dataSet.setContainer(this);
		
		return super.put(dataType, dataSet);
	}

	public void reset(String dataType) {
		if(containsKey(dataType)) {
			DataSet ds = get(dataType);

			ds.reset();
			// After reset the max count is -1, so -1 is stored.
			mPreferencesEditor.putInt(dataType, ds.getMaxCount());
			mPreferencesEditor.commit();
		}
	}
	
	public void setMaxCountFor(String contentType, int maxCount) {
		String dataType = null;
		
		for(Map.Entry<String, DataSet> entry : this.entrySet()) {
			// contentType is matched against each DataSet's own data type, not the map key, and
			// the first match wins. If nothing matches, nothing changes.
			if(entry.getValue().getDataType().equals(contentType)) {
				dataType = entry.getKey();
				break;
			}
		}
		
		if(dataType != null) {
			get(dataType).setMaxCount(maxCount);
			mPreferencesEditor.putInt(dataType, maxCount);
			mPreferencesEditor.commit();
		}
	}
	
	public void renew() {
		 for(String key : this.keySet()) {
			 // reset does not change the keys, so iterating keySet here is safe from concurrent
			 // modification.
			 reset(key);
		 }
	}
}
