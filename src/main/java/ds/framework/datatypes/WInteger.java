/*
 * Integer holder; type code 0 tells the fillers to read an int.
 */
package ds.framework.datatypes;

public class WInteger extends Datatype<Integer> {

	public WInteger() {
	}

	public WInteger(int value) {
		super(value);
	}

	@Override
	public int getType() {
		return 0;
	}
}
