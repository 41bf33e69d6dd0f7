/*
 * Defines the picture table; the sync listener deletes its rows by poi_id and pos and stores blank
 * main values as 0.
 */
package com.mivevel.ilandguide_kohphangan_v2.db;

import ds.framework.db.Table;

public class TablePicture extends Table {

	public TablePicture() {
		super("picture", true, new Column[] {new Column("id", 4353), new Column("poi_id", 1025), 
				new Column("main", 8), new Column("pos", 1), new Column("url", 2)});
	}

}
