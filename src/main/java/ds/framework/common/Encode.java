package ds.framework.common;

import java.io.UnsupportedEncodingException;

public class Encode {

	/**
	 * These characters pass through as they are. '%' is not listed and is checked on its own.
	 */
	private static final String ALLOWED =
		"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~:/?#[]@!$&'()*+,;=";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Percent-encodes the characters a URL may not hold (spaces, non-ASCII, ...) as UTF-8 bytes;
	 * scheme, host, separators and escapes already present are kept, so a valid URL is returned
	 * unchanged.
	 */
	public static String urlEncodeUrl(String url) {
		StringBuilder sb = new StringBuilder(url.length() + 16);
		final int len = url.length();
		for (int i = 0; i < len; i++) {
			char c = url.charAt(i);
			if (ALLOWED.indexOf(c) >= 0) {
				sb.append(c);
			} else if (c == '%' && i + 2 < len && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2))) {
				sb.append(c);
			} else {
				int end = i + 1;
				// a surrogate pair is encoded as one character
				if (Character.isHighSurrogate(c) && end < len && Character.isLowSurrogate(url.charAt(end))) {
					end++;
				}
				byte[] bytes;
				try {
					bytes = url.substring(i, end).getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					bytes = url.substring(i, end).getBytes();
				}
				for (byte b : bytes) {
					// The mask undoes the sign of b. E.g. 'é' is the bytes C3 A9, giving "%C3%A9".
					sb.append('%').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
				}
				// Steps past the low surrogate too; the loop's increment then lands on end.
				i = end - 1;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}
}
