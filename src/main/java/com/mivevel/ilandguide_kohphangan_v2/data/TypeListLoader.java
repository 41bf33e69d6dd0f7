/*
 * Lists the type names of one category from search_type, ordered by name, as a string array headed
 * by ANY_TYPE. getTypesFor stores the category id before loading, because createBaseQuery reads
 * it.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

public class TypeListLoader extends CursorEntryListLoader
{
	public static final String ANY_TYPE = "Any type";

	private int mSelectedCategoryId;

	@Override
	public CursorTypeEntry getRowEntry()
	{
		return new CursorTypeEntry();
	}

	public String[] getTypesFor(int categoryId)
	{
		mSelectedCategoryId = categoryId;
		CursorEntryList list = new CursorEntryList();
		loadList(list);
		// One extra slot for ANY_TYPE; three types give an array of four, with names at indexes 1
		// to 3 through the pre-increment.
		String[] ret = new String[list.size()+1];
		ret[0] = ANY_TYPE;
		int pos = 0;
		for(CursorEntry e : list) {
			ret[++pos] = ((CursorTypeEntry)e).name.get();
		}
		return ret;
	}

	@Override
	protected TableSelect createBaseQuery() {
		final TableSelect query = new TableSelect("search_type");
		query.filter(new Condition("category_id", mSelectedCategoryId));
		query.orderBy("name");
		return query;
	}
}
