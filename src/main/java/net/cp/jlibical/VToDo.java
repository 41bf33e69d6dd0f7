/*
 * VComponent subclass whose default constructor passes 5 upward; the others forward a long or a
 * string.
 */
package net.cp.jlibical;

public class VToDo extends VComponent {

    public VToDo() {
        super(5);
    }

    public VToDo(long v) {
		super(v);
	}
    
    public VToDo(String s) {
		super(s);
	}
}
