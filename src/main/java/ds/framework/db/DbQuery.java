package ds.framework.db;

import android.content.ContentValues;
import android.database.Cursor;

import ds.framework.Global;

import java.util.ArrayList;

/**
 * A SELECT on one table of Global.db. Columns, filters and limit are collected first; the SQL is
 * put together when the query runs, so a filter may name a table joined later. Names and
 * expressions are written as given: callers qualify ("poi.id") and quote ("`order`") them.
 */
public class DbQuery {
	protected String mTable;
	protected String mAlias;
	private String[] mColumns;
	private String mDefaultOrderBy;
	private Integer mLimit;
	private final ArrayList<Object> mFilters = new ArrayList<Object>();
	// filled by TableSelect
	protected boolean mDistinct;
	protected final ArrayList<String> mJoins = new ArrayList<String>();
	protected final ArrayList<Object> mJoinConditions = new ArrayList<Object>();
	protected final ArrayList<String> mOrderBy = new ArrayList<String>();

	public DbQuery() {
	}

	public void table(String name) {
		mTable = name;
	}

	/**
	 * Sets the select list; the cursor's columns come in this order. None means "*".
	 */
	public void select(String... columns) {
		mColumns = columns;
	}

	public String[] getSelect() {
		return mColumns;
	}

	/**
	 * Runs the query; the caller closes the cursor.
	 */
	public Cursor select() {
		// Includes the filters, ORDER BY and LIMIT.
		return Global.db.rawQuery(buildSelect(true, true));
	}

	/**
	 * Filters are ANDed in the order they were added.
	 */
	public void filter(Condition condition) {
		mFilters.add(condition);
	}

	public void filter(ConditionTree conditions) {
		mFilters.add(conditions);
	}

	public void filterById(int id) {
		filter(new Condition(defaultOrderBy(), id));
	}

	public void setLimit(int limit) {
		mLimit = limit;
	}

	/**
	 * Null while no limit is set.
	 */
	public Integer getLimit() {
		return mLimit;
	}

	/**
	 * Rows the query gives, with its filters and limit.
	 */
	public int count() {
		return count(false);
	}

	/**
	 * With withoutLimitAndFilter the WHERE and LIMIT parts are left out.
	 */
	public int count(boolean withoutLimitAndFilter) {
		// Counts over the SELECT as a subquery, so DISTINCT, joins and LIMIT apply as they would
		// when run. ORDER BY is left out because it does not change the count.
		Cursor cursor = Global.db.rawQuery("SELECT COUNT(*) FROM ("
				+ buildSelect(!withoutLimitAndFilter, false) + ")");
		try {
			// COUNT always returns a row; the 0 is only a fallback.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The id column of the query, used to filter by id; by default the id of the table or alias.
	 */
	public void setDefaultOrderBy(String column) {
		mDefaultOrderBy = column;
	}

	public String defaultOrderBy() {
		if (mDefaultOrderBy != null) {
			return mDefaultOrderBy;
		}
		// E.g. table "poi" with alias "p" gives "p.id"; without an alias, "poi.id".
		return (mAlias != null ? mAlias : mTable) + ".id";
	}

	/**
	 * Deletes the first count rows in the order of column.
	 */
	public void deleteFirstBy(String column, int count) {
		// Rows are picked by value: every row whose column value is among the first count values
		// is deleted.
		Global.db.execSQL("DELETE FROM " + mTable + " WHERE " + column + " IN (SELECT " + column
				+ " FROM " + mTable + " ORDER BY " + column + " LIMIT " + count + ")");
	}

	public long insert(ContentValues values) {
		return Global.db.insert(mTable, values);
	}

	private String buildSelect(boolean withFilterAndLimit, boolean withOrder) {
		StringBuilder sql = new StringBuilder("SELECT ");
		if (mDistinct) {
			sql.append("DISTINCT ");
		}
		if (mColumns == null || mColumns.length == 0) {
			sql.append('*');
		} else {
			for (int i = 0; i < mColumns.length; ++i) {
				if (i > 0) {
					sql.append(", ");
				}
				sql.append(mColumns[i]);
			}
		}
		sql.append(" FROM ").append(mTable);
		if (mAlias != null) {
			sql.append(" AS ").append(mAlias);
		}
		int sJ = mJoins.size();
		for (int i = 0; i < sJ; ++i) {
			// Each join pairs with the condition at the same index; TableSelect.join adds to both
			// lists together.
			sql.append(' ').append(mJoins.get(i)).append(" ON ").append(mJoinConditions.get(i));
		}
		if (withFilterAndLimit) {
			boolean first = true;
			for (Object filter : mFilters) {
				String condition = filter.toString();
				if (condition.length() != 0) {
					// Each filter gets its own parentheses, so an OR inside one cannot bind to a
					// neighbour. Empty filters are skipped.
					sql.append(first ? " WHERE (" : " AND (").append(condition).append(')');
					first = false;
				}
			}
		}
		if (withOrder && !mOrderBy.isEmpty()) {
			sql.append(" ORDER BY ");
			int sO = mOrderBy.size();
			for (int i = 0; i < sO; ++i) {
				if (i > 0) {
					sql.append(", ");
				}
				sql.append(mOrderBy.get(i));
			}
		}
		// LIMIT comes after ORDER BY, as SQL requires, and is dropped together with the filters.
		if (withFilterAndLimit && mLimit != null) {
			sql.append(" LIMIT ").append(mLimit);
		}
		return sql.toString();
	}
}
