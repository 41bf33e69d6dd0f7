/*
 * VComponent subclass whose default constructor passes 9 upward; the others forward a long or a
 * string.
 */
package net.cp.jlibical;

public class VFreeBusy extends VComponent {
    
    public VFreeBusy() {
        super(9);
    }

    public VFreeBusy(long v) {
		super(v);
	}
    
    public VFreeBusy(String s) {
		super(s);
	}
}
