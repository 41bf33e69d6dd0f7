package ds.framework.db;

/**
 * One SQL predicate; toString() gives its text. Column names and right-hand sides are written as
 * given, so a string literal must arrive quoted.
 */
public class Condition {
	private final String mExpression;

	/**
	 * column = rhs, where rhs is a column or an already quoted literal.
	 */
	public Condition(String column, String rhs) {
		this(column, "=", rhs);
	}

	public Condition(String column, int value) {
		// A number needs no quotes, so it is written as plain text.
		this(column, "=", String.valueOf(value));
	}

	/**
	 * column IN (v1,v2,...); an empty list matches nothing.
	 */
	public Condition(String column, int[] values) {
		StringBuilder in = new StringBuilder(column).append(" IN (");
		for (int i = 0; i < values.length; ++i) {
			if (i > 0) {
				in.append(',');
			}
			in.append(values[i]);
		}
		// E.g. ("id", {3, 5}) gives "id IN (3,5)", and no values gives "id IN ()".
		mExpression = in.append(')').toString();
	}

	public Condition(String column, String operator, String rhs) {
		// E.g. ("age", ">=", "18") gives "age >= 18".
		mExpression = column + " " + operator + " " + rhs;
	}

	public Condition(String column, String operator, int value) {
		this(column, operator, String.valueOf(value));
	}

	@Override
	public String toString() {
		return mExpression;
	}
}
