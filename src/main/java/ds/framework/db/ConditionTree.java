package ds.framework.db;

import java.util.ArrayList;

/**
 * Predicates (Conditions or nested trees) joined by connectors: 1 = AND, 2 = OR. The connector of
 * the first child is not used. The text is put together when toString() is called, in
 * parentheses; an empty tree gives "".
 */
public class ConditionTree {
	private final ArrayList<Object> mChildren = new ArrayList<Object>();
	private final ArrayList<Integer> mOperators = new ArrayList<Integer>();

	public ConditionTree() {
	}

	/**
	 * Every condition gets the same connector.
	 */
	public ConditionTree(int operator, Condition... conditions) {
		for (Condition condition : conditions) {
			add(operator, condition);
		}
	}

	public ConditionTree addCondition(int operator, Condition condition) {
		return add(operator, condition);
	}

	public ConditionTree addCondition(int operator, ConditionTree tree) {
		return add(operator, tree);
	}

	private ConditionTree add(int operator, Object child) {
		mChildren.add(child);
		mOperators.add(operator);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sql = new StringBuilder();
		int sC = mChildren.size();
		for (int i = 0; i < sC; ++i) {
			String child = mChildren.get(i).toString();
			// An empty child, such as an empty tree, is skipped along with its connector, so no
			// stray AND or OR appears.
			if (child.length() == 0) {
				continue;
			}
			if (sql.length() > 0) {
				// Any connector other than 2 joins with AND.
				sql.append(mOperators.get(i) == 2 ? " OR " : " AND ");
			}
			sql.append(child);
		}
		// The parentheses keep this tree's ORs from mixing with the surrounding ANDs.
		return sql.length() == 0 ? "" : "(" + sql + ")";
	}
}
