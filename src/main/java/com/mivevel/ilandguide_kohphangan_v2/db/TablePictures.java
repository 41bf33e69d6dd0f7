/*
 * Defines the pictures table of image file names, which the sync listener parses before deleting
 * rows to clear references and cached files.
 */
package com.mivevel.ilandguide_kohphangan_v2.db;

import ds.framework.db.Table;

public class TablePictures extends Table {

	public TablePictures() {
		super("pictures", true, new Column[] {new Column("id", 4097), new Column("name", 2), 
				new Column("uploaded", 520)});
	}

}
