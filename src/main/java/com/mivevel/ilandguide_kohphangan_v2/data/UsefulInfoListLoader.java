/*
 * Loads useful_info rows ordered by their order column and groups them by directory into an
 * insertion-ordered map for display. List rows carry no content; a single entry fetches content
 * through its own loader, which shares the same base query.
 */
package com.mivevel.ilandguide_kohphangan_v2.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.data.CursorEntryLoader;
import ds.framework.data.Entry;
import ds.framework.datatypes.WString;
import ds.framework.db.TableSelect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class UsefulInfoListLoader extends CursorEntryListLoader
{
	@Override
	protected TableSelect createBaseQuery() {
		return sCreateBaseQuery();
	}

	@Override
	public CursorEntry getRowEntry() {
		return new CursorUsefulInfoEntry();
	}

	/**
	 * Groups consecutive rows with the same directory; rows with an empty directory are skipped. A
	 * directory that reappears after another one starts a new list that replaces the earlier one
	 * under that key.
	 */
	public HashMap<String, ArrayList<CursorUsefulInfoEntry>> loadList(int dummy) {
		final CursorEntryList list = super.loadList();

		HashMap<String, ArrayList<CursorUsefulInfoEntry>> infos = new LinkedHashMap<String, ArrayList<CursorUsefulInfoEntry>>();

		ArrayList<CursorUsefulInfoEntry> atDir = null;
		String lastDir = "";

		for (CursorEntry e_ : list) {
			final CursorUsefulInfoEntry e = (CursorUsefulInfoEntry)e_;

			if(e.directory.get().length() == 0)
				continue;

			if(!lastDir.equals(e.directory.get())) {
				lastDir = e.directory.get();
				atDir = new ArrayList<CursorUsefulInfoEntry>();
				infos.put(lastDir, atDir);
			}
			// The directory is cleared from each entry once it is the map key.
			e.directory.reset();
			atDir.add(e);
		}
		return infos;
	}

	// a bit strange but used by entry
	public static TableSelect sCreateBaseQuery() {
		final TableSelect query = new TableSelect("useful_info");
		// Backquoted because order is an SQL keyword.
		query.orderBy("`order`");
		return query;
	}

	public static class CursorUsefulInfoEntry extends CursorEntry
	{
		final WString directory = new WString();
		public final WString title = new WString();
		public final WString content = new WString();
		public final WString picture = new WString();

		/**
		 * While true, defineFields also adds content, so the large text is fetched only through
		 * load and not for list rows.
		 */
		private boolean loadingEntry;

		public void defineFields() {
			addFields(
				new Entry.Field("id", id),
				new Entry.Field("directory", directory),
				new Entry.Field("title", title),
				new Entry.Field("picture", picture)
			);
			if(loadingEntry)
				addField(new Entry.Field("content", content));
		}

		public void load() {
			// The flag is reset after loading so later list loads leave content out again.
			loadingEntry = true;
			new UsefulInfoEntryLoader().loadEntry(this);
			loadingEntry = false;
		}
	}

	public static class UsefulInfoEntryLoader extends CursorEntryLoader
	{
		@Override
		protected TableSelect createBaseQuery() {
			return sCreateBaseQuery();
		}
	}
}
