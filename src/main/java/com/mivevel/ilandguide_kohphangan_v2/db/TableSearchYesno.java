/*
 * Defines the search_yesno table, whose names are keyed only by category_id, with no id column of
 * their own.
 */
package com.mivevel.ilandguide_kohphangan_v2.db;

import ds.framework.db.Table;

public class TableSearchYesno extends Table {

	public TableSearchYesno() {
		super("search_yesno", false, new Column[] {new Column("category_id", 1025), new Column("name", 2)});
	}

}
