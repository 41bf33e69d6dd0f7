/*
 * VComponent subclass whose default constructor passes 4 upward; the others forward a long or a
 * string.
 */
package net.cp.jlibical;

public class VEvent extends VComponent {

    public VEvent() {
        super(4);
    }

    public VEvent(long v) {
		super(v);
	}
    
    public VEvent(String s) {
		super(s);
	}

}
