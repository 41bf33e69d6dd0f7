package ds.framework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The app's database: creates the tables of its Table list and runs the statements of the loaders
 * and the sync. The handle opens on first use and again by open(); after close() every call
 * throws IllegalStateException until open() runs.
 */
public class Db extends SQLiteOpenHelper {
	private final Context mContext;
	private final Table[] mTables;
	/**
	 * volatile because the handle is set on whichever thread first uses it and read on all of
	 * them.
	 */
	private volatile SQLiteDatabase mDb;

	public Db(Context context, String name, int version, Table... tables) {
		super(context, name, null, version);
		mContext = context;
		mTables = tables;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Table table : mTables) {
			table.create(db);
		}
	}

	/**
	 * Creates the tables that are missing and leaves the existing ones and their rows alone; a
	 * subclass adds its own changes after calling this.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Table.create uses IF NOT EXISTS, so rerunning onCreate adds only the tables that are
		// new.
		onCreate(db);
	}

	public Context getContext() {
		return mContext;
	}

	public void open() {
		SQLiteDatabase db = mDb;
		// Only open() replaces a closed handle; db() reuses whatever handle it holds.
		if (db == null || !db.isOpen()) {
			mDb = getWritableDatabase();
		}
	}

	private SQLiteDatabase db() {
		SQLiteDatabase db = mDb;
		if (db == null) {
			// Two threads may both get here. getWritableDatabase returns the helper's cached
			// database, so both get the same one.
			mDb = db = getWritableDatabase();
		}
		return db;
	}

	public void execSQL(String sql) {
		db().execSQL(sql);
	}

	public Cursor rawQuery(String sql) {
		return db().rawQuery(sql, null);
	}

	public long insert(String table, ContentValues values) {
		return db().insert(table, null, values);
	}

	/**
	 * where is the bare condition, without the WHERE keyword.
	 */
	public int delete(String table, String where) {
		return db().delete(table, where, null);
	}

	/**
	 * Deletes every row; vacuum must stay false inside a transaction.
	 */
	public void truncate(String table, boolean vacuum) {
		// Backticks let table names that are SQL keywords through.
		db().execSQL("DELETE FROM `" + table + "`");
		if (vacuum) {
			vacuum();
		}
	}

	/**
	 * Empties the content tables before a fresh data set; the locally built tables stay.
	 */
	public void truncateLanguageTables() {
		for (Table table : mTables) {
			if (table.mLanguageTable) {
				truncate(table.mName, false);
			}
		}
		// One vacuum after all the tables, not one per table.
		vacuum();
	}

	/**
	 * Errors are only logged, so a vacuum in a finally block never hides the original exception.
	 */
	public void vacuum() {
		try {
			// SQLite refuses VACUUM inside a transaction; that error lands in the log here.
			db().execSQL("VACUUM");
		} catch (Exception e) {
			Log.e("Db", "vacuum failed: " + e.getMessage());
		}
	}

	public void beginTransaction() {
		db().beginTransaction();
	}

	public void setTransactionSuccessful() {
		db().setTransactionSuccessful();
	}

	public void endTransaction() {
		db().endTransaction();
	}

	/**
	 * The caller closes the helper.
	 */
	public DatabaseUtils.InsertHelper getInsertHelper(String table) {
		return new DatabaseUtils.InsertHelper(db(), table);
	}

	/**
	 * Returns null when no registered table has that name.
	 */
	public Table getTableByName(String name) {
		for (Table table : mTables) {
			// Exact, case-sensitive match on the name.
			if (table.mName.equals(name)) {
				return table;
			}
		}
		return null;
	}
}
