/*
 * Defines the featured_ad table with an id and an image; onUpgrade creates it for databases older
 * than version 100.
 */
package com.mivevel.ilandguide_kohphangan_v2.db;

import ds.framework.db.Table;

public class TableFeaturedAd extends Table {

    public TableFeaturedAd() {
    	super("featured_ad", true, new Column[] {new Column("id", 4097), new Column("image", 2)});
	}

}
