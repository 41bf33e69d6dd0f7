package ds.framework.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * HTTP GET/POST of name=value pairs through HttpURLConnection, which follows the JVM's proxy
 * settings (http.proxyHost, http.proxyPort).
 * Values are sent as given: callers encode what needs encoding.
 */
public class HttpRequest {
	/**
	 * Milliseconds: 15 s to connect, 30 s for a read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private String mUrl;
	private final ArrayList<String[]> mData = new ArrayList<String[]>();
	private String mResponse;

	public HttpRequest() {
	}

	public HttpRequest(String url) {
		mUrl = url;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * Clears the parameters and the last response; the URL is kept.
	 */
	public void reset() {
		mData.clear();
		mResponse = null;
	}

	public void addData(String name, Object value) {
		// String.valueOf turns a null value into the text "null".
		mData.add(new String[] { name, String.valueOf(value) });
	}

	/**
	 * GET with the parameters in the query string, in the order they were added.
	 */
	public void get() throws IOException {
		String query = getQuery();
		String url = mUrl;
		if (query.length() > 0) {
			// Uses '&' when the URL already has a query, e.g. "/a?x=1" plus "y=2" gives
			// "/a?x=1&y=2".
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("GET");
		read(conn);
	}

	/**
	 * POST with the parameters as an application/x-www-form-urlencoded body.
	 */
	public void post() throws IOException {
		// Fixed-length mode needs the byte count in advance, so the body is encoded before the
		// connection opens.
		byte[] body = getQuery().getBytes("UTF-8");
		HttpURLConnection conn = open(mUrl);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Sets Content-Length to body.length and streams the body without buffering it.
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
		read(conn);
	}

	/**
	 * Body of the last response as text, or null before any response.
	 */
	public String getResponse() {
		return mResponse;
	}

	private String getQuery() {
		StringBuilder sb = new StringBuilder();
		for (String[] pair : mData) {
			if (sb.length() > 0) sb.append('&');
			sb.append(pair[0]).append('=').append(pair[1]);
		}
		return sb.toString();
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setDoInput(true);
		return conn;
	}

	private void read(HttpURLConnection conn) throws IOException {
		// Cleared first so a failed request does not leave the previous response readable.
		mResponse = null;
		try {
			InputStream in;
			try {
				in = conn.getInputStream();
			} catch (IOException e) {
				// A server error still has a body: it is returned so the caller can tell it from
				// a failed connection.
				in = conn.getErrorStream();
				// Without an error body the connection itself failed, so the original exception is
				// rethrown.
				if (in == null) throw e;
			}
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int read;
				while ((read = in.read(b)) != -1) {
					buf.write(b, 0, read);
				}
				// Decoded as UTF-8 whatever charset the server names.
				mResponse = buf.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// Runs even when reading throws.
			conn.disconnect();
		}
	}
}
