package ds.framework.datatypes;

/**
 * Mutable holder of one value that entries, loaders and templates bind to; null means unset.
 * getType() tells the cursor and JSON fillers how to read the value: 0 int, 2 boolean, 3 double,
 * anything else a string.
 */
public class Datatype<T> {
	protected T mValue;

	public Datatype() {
	}

	public Datatype(T value) {
		mValue = value;
	}

	public T get() {
		return mValue;
	}

	public void set(T value) {
		mValue = value;
	}

	public boolean isEmpty() {
		return mValue == null;
	}

	public void reset() {
		mValue = null;
	}

	public void copy(Datatype<T> other) {
		// Takes the other holder's value reference; the value itself is not copied.
		mValue = other.mValue;
	}

	public int getType() {
		// 1 falls into the string case of the type codes.
		return 1;
	}

	/**
	 * The value's text, or "" when unset.
	 */
	@Override
	public String toString() {
		return mValue == null ? "" : mValue.toString();
	}

	/**
	 * Compares values: another holder by its value, anything else as a raw value.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Datatype) {
			// Unwraps another holder, so a holder matches both a holder and a raw value of the
			// same value.
			o = ((Datatype<?>) o).mValue;
		}
		return mValue == null ? o == null : mValue.equals(o);
	}

	@Override
	public int hashCode() {
		// Kept in step with equals: equal values hash alike, and unset hashes to 0.
		return mValue == null ? 0 : mValue.hashCode();
	}
}
