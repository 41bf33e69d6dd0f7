/*
 * Methods a list screen gives a search pane: search state, categories, map entries, refresh, and
 * setting the filter.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import ds.framework.data.CursorEntryList;

import java.util.ArrayList;

public interface FilterableListScreenInterface
{
	boolean isSearching();
	
	CursorEntryList getMapPoiList();
	
	ArrayList<String> getCategories();
	
	void refresh();
	
	void newCategoryFilter( String category );
}
