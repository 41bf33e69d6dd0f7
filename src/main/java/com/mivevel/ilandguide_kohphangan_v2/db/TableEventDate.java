/*
 * Defines the event_date table, whose rows tie to an event through event_id and hold start and end
 * dates and times.
 */
package com.mivevel.ilandguide_kohphangan_v2.db;

import ds.framework.db.Table;

public class TableEventDate extends Table {

	public TableEventDate() {
		super("event_date", true, new Column[] {new Column("id", 4097), new Column("event_id", 1025), 
				new Column("date", 2), new Column("date_to", 2), 
				new Column("time", 2), new Column("time_to", 2)});
	}

}
