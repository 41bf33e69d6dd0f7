/*
 * Defines the category_or_type table schema; the sync listener nulls its icon, cat_defpic and
 * type_defpic columns when those images are deleted.
 */
package com.mivevel.ilandguide_kohphangan_v2.db;

import ds.framework.db.Table;

public class TableCategoryOrType extends Table {

	public TableCategoryOrType() {
		super("category_or_type", true, new Column[] {new Column("id", 4097), new Column("name", 2), 
				new Column("yesnos", 2), new Column("icon", 514), 
				new Column("cat_defpic", 514), new Column("type_defpic", 514)});
	}

}
