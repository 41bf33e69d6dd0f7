package ds.framework.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * A table's schema. Column type flags: 0x1 integer, 0x2 text, 0x8 boolean (stored 0/1), 0x10
 * float, 0x100 autoincrement, 0x200 nullable, 0x1000 primary key, 0x10000 joined child table (a
 * pseudo-column naming that table, with no SQL column), 0x20000 x-to-many.
 */
public class Table {
	final String mName;
	/** Content tables are cleared by Db.truncateLanguageTables(); local ones are not. */
	final boolean mLanguageTable;
	private final Column[] mColumns;

	public Table(String name, boolean languageTable, Column[] columns) {
		mName = name;
		mLanguageTable = languageTable;
		mColumns = columns;
	}

	public Column[] getColumns() {
		return mColumns;
	}

	/**
	 * Returns null for an unknown name.
	 */
	public Column getColumnByName(String name) {
		for (Column column : mColumns) {
			if (column.name.equals(name)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * SQL definition of one column, with the name quoted (names such as "order" are keywords). A
	 * column that is not nullable gets a default, so a REPLACE with a missing value keeps the row.
	 */
	public static String columnNameAndDef(String name, int type) {
		StringBuilder def = new StringBuilder("`").append(name).append("` ");
		boolean text = false;
		// Float wins over integer and boolean; without any of these bits the column is TEXT.
		if ((type & 0x10) != 0) {
			def.append("REAL");
		} else if ((type & (0x1 | 0x8)) != 0) {
			def.append("INTEGER");
		} else {
			def.append("TEXT");
			text = true;
		}
		// A primary key gets no NOT NULL default. AUTOINCREMENT is written only here because
		// SQLite allows it only on an INTEGER PRIMARY KEY.
		if ((type & 0x1000) != 0) {
			def.append(" PRIMARY KEY");
			if ((type & 0x100) != 0) {
				def.append(" AUTOINCREMENT");
			}
		} else if ((type & 0x200) == 0) {
			// E.g. ("name", 0x2) gives "`name` TEXT NOT NULL DEFAULT ''". With 0x200 the column is
			// nullable and has no default.
			def.append(text ? " NOT NULL DEFAULT ''" : " NOT NULL DEFAULT 0");
		}
		return def.toString();
	}

	/**
	 * Creates the table unless it exists; joined pseudo-columns get no SQL column.
	 */
	public void create(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `").append(mName).append("` (");
		boolean first = true;
		for (Column column : mColumns) {
			// 0x10000 pseudo-columns stay in getColumns() but get no SQL column.
			if ((column.type & 0x10000) == 0) {
				if (!first) {
					sql.append(", ");
				}
				sql.append(columnNameAndDef(column.name, column.type));
				first = false;
			}
		}
		db.execSQL(sql.append(")").toString());
	}

	public static class Column {
		public final String name;
		public final int type;

		public Column(String name, int type) {
			this.name = name;
			this.type = type;
		}
	}
}
