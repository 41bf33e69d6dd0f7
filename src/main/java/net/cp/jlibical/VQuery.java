/*
 * VComponent subclass whose default constructor passes 20 upward; the others forward a long or a
 * string.
 */
package net.cp.jlibical;

public class VQuery extends VComponent {
    
    public VQuery() {
        super(20);
    }

    public VQuery(long v) {
		super(v);
	}
    
    public VQuery(String s) {
		super(s);
	}
    
}
