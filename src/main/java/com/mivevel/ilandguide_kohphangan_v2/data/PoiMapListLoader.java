/*
 * Loads every poi whose name equals a given name, with its category and type, and wraps each row
 * as a PoiMapView.POI for the map. loadList stores the name and then loads, because
 * createBaseQuery reads it.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import com.mivevel.ilandguide_kohphangan_v2.widget.PoiMapView;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

public class PoiMapListLoader extends CursorEntryListLoader {

	private String mName;

	@Override
	public PoiListLoader.CursorPoiEntry getRowEntry() {
		return new PoiListLoader.CursorPoiEntry();
	}

	public void loadList(CursorEntryList entries, String name)
	{
		mName = name;
		// Rows load into a separate list first; entries is cleared and then filled only with the
		// wrapped POI objects.
		CursorEntryList poiList = new CursorEntryList();
		super.loadList(poiList);
		entries.clear();
		for(CursorEntry e : poiList)
		{
			entries.add(new PoiMapView.POI((PoiListLoader.CursorPoiEntry) e));
		}
	}

	@Override
	protected TableSelect createBaseQuery()
	{
		final TableSelect query = new TableSelect("poi", "poi");

		query.join("category_or_type", "category", "LEFT",
				new Condition("poi.category", "category.id"));
		query.join("category_or_type", "type", "LEFT",
				new Condition("poi.category_type1", "type.id"));

		// Matches the exact name, with quotes doubled; a null name becomes the text "null" through
		// String.valueOf.
		query.filter(new Condition("poi.name", "'"+String.valueOf(mName).replace("'", "''")+"'"));

		return query;
	}
}
