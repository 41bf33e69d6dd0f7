/*
 * Defines the promotion table, linked to a poi by poi_id and given a date range; its picture
 * column is nulled when the promotion image is deleted.
 */
package com.mivevel.ilandguide_kohphangan_v2.db;

import ds.framework.db.Table;

public class TablePromotion extends Table {

	public TablePromotion() {
		super("promotion", true, new Column[] {new Column("id", 4097), new Column("poi_id", 1025), 
				new Column("name", 2), new Column("date", 2), 
				new Column("date_to", 2), new Column("description", 2), 
				new Column("picture", 514)});
	}

}
