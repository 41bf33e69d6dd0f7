package ds.framework.common;

/**
 * Base64 with the flags of android.util.Base64 (0 = DEFAULT); the work is done by the platform
 * class.
 */
public class Base64 {

	/**
	 * Flags pass through unchanged; input the platform cannot decode throws as it does there.
	 */
	public static byte[] encode(byte[] input, int flags) {
		return android.util.Base64.encode(input, flags);
	}

	public static byte[] decode(byte[] input, int flags) {
		return android.util.Base64.decode(input, flags);
	}
}
