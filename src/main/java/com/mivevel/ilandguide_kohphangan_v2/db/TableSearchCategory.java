/*
 * Defines the search_category table: an id, a name and three has_ flags for the price, quality and
 * crowd ratings.
 */
package com.mivevel.ilandguide_kohphangan_v2.db;

import ds.framework.db.Table;

public class TableSearchCategory extends Table {

	public TableSearchCategory() {
		super("search_category", false, new Column[] {new Column("id", 5121), new Column("name", 2), 
				new Column("has_price", 8),  new Column("has_quality", 8), new Column("has_crowd", 8)});
	}

}
