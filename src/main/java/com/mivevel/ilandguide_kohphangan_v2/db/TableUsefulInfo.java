/*
 * Defines the useful_info table; onUpgrade adds its order column with the same definition 513, so
 * the two must change together.
 */
package com.mivevel.ilandguide_kohphangan_v2.db;

import ds.framework.db.Table;

public class TableUsefulInfo extends Table {

	public TableUsefulInfo() {
		super("useful_info", true, new Column[] {new Column("id", 4097), new Column("directory", 2), 
				new Column("title", 2), new Column("content", 2), 
				new Column("picture", 514), new Column("order", 513)});
	}

}
