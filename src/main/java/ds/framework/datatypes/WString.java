/*
 * String holder with a null-safe length that counts both unset and "" as empty, so length() is 0
 * when unset.
 */
package ds.framework.datatypes;

public class WString extends Datatype<String> {

	public WString() {
	}

	public WString(String value) {
		super(value);
	}

	public int length() {
		return mValue == null ? 0 : mValue.length();
	}

	/**
	 * Unset and "" both count as empty.
	 */
	@Override
	public boolean isEmpty() {
		return mValue == null || mValue.length() == 0;
	}
}
