/*
 * Loads the yes-no option names of one category from search_yesno, ordered by name. setCategoryId
 * must be called before loading because createBaseQuery filters on that id.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.data.Entry;
import ds.framework.datatypes.WString;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

public class YesnoListLoader extends CursorEntryListLoader
{
	private int mSelectedCategoryId;

	@Override
	public CursorYesnoEntry getRowEntry()
	{
		return new CursorYesnoEntry();
	}

	@Override
	protected TableSelect createBaseQuery() {
		final TableSelect query = new TableSelect("search_yesno");
		// The id is 0 until setCategoryId is called.
		query.filter(new Condition("category_id", mSelectedCategoryId));
		query.orderBy("name");
		return query;
	}

	public void setCategoryId(int id) {
		mSelectedCategoryId = id;
	}

	public static class CursorYesnoEntry extends CursorEntry
	{
		public final WString name = new WString();

		public void defineFields() {
			addFields(
					new Entry.Field("name", name)
			);
		}
	}
}
