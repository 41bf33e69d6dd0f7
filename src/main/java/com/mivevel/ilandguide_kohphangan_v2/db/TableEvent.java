/*
 * Defines the event table schema, linked to a poi by poi_id; its picture column is nulled when the
 * event image is deleted.
 */
package com.mivevel.ilandguide_kohphangan_v2.db;

import ds.framework.db.Table;

public class TableEvent extends Table {

	public TableEvent() {
		super("event", true, new Column[] {new Column("id", 4097), new Column("poi_id", 1025), 
				new Column("name", 2), new Column("ical", 2), 
				new Column("description", 2), new Column("picture", 514)});
	}

}
