/*
 * Double holder; type code 3 tells the fillers to read a double.
 */
package ds.framework.datatypes;

public class WDouble extends Datatype<Double> {

	@Override
	public int getType() {
		return 3;
	}
}
