/*
 * Defines the search_type table, which has no id column and keys each name by category_id.
 */
package com.mivevel.ilandguide_kohphangan_v2.db;

import ds.framework.db.Table;

public class TableSearchType extends Table {

	public TableSearchType() {
		super("search_type", false, new Column[] {new Column("category_id", 1025), new Column("name", 2)});
	}

}
