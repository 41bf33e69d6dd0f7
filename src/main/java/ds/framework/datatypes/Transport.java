package ds.framework.datatypes;

/**
 * Navigation message: go to the screen with id "to", handing it "data".
 */
public class Transport {
	public final String to;
	public Object data;

	public Transport(String to) {
		// Without a payload the target screen gets null as data.
		this(to, null);
	}

	public Transport(String to, Object data) {
		this.to = to;
		this.data = data;
	}
}
