/*
 * Boolean holder; type code 2 tells the fillers to read a boolean.
 */
package ds.framework.datatypes;

public class WBoolean extends Datatype<Boolean> {

	public WBoolean() {
	}

	public WBoolean(boolean value) {
		super(value);
	}

	@Override
	public int getType() {
		return 2;
	}
}
