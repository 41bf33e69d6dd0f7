package ds.framework.db;

/**
 * A DbQuery that can also join tables, order rows and drop duplicates.
 */
public class TableSelect extends DbQuery {

	public TableSelect(String table) {
		table(table);
	}

	public TableSelect(String table, String alias) {
		table(table);
		mAlias = alias;
	}

	/**
	 * Adds "type JOIN table AS alias ON on"; joins come in the order they were added.
	 */
	public void join(String table, String alias, String type, Condition on) {
		// The type is written before JOIN, e.g. ("t", "a", "LEFT", on) gives "LEFT JOIN t AS a".
		mJoins.add(type + " JOIN " + table + " AS " + alias);
		mJoinConditions.add(on);
	}

	public void join(String table, String alias, String type, ConditionTree on) {
		mJoins.add(type + " JOIN " + table + " AS " + alias);
		mJoinConditions.add(on);
	}

	public void distinct(boolean distinct) {
		mDistinct = distinct;
	}

	public void orderBy(String expression) {
		mOrderBy.add(expression);
	}

	public void orderBy(String expression, boolean ascending) {
		// Only descending adds a keyword; ascending relies on SQL's default order.
		mOrderBy.add(ascending ? expression : expression + " DESC");
	}
}
