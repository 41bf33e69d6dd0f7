/*
 * Stand-in for the three outside servers the app names: the update server
 * http://guide.example/syncv2.php, the images under http://guide.example/upload/1/ and the
 * currency feed http://themoneyconverter.com/rss-feed/THB/rss.xml. The app reaches it as its HTTP
 * proxy (http.proxyHost / http.proxyPort), so requests come with absolute URIs and are answered by
 * host and path, from the files of a data folder: tables/<table>.rows (one row a line: the Unix
 * time of its last change, then the row as JSON; a string "today+N" stands for the date N days
 * from today), deleted.rows ("<time> <table> <id>"), upload/1/<image>, rates.txt and created (the
 * Unix time the data set was made: an update from a client whose data is older gets "newdataset").
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GuideServer {
	private static final ZoneId ZONE = ZoneId.of("Asia/Bangkok");
	// a whole JSON string "today", "today+3" or "today-1" in a row stands for that date
	private static final Pattern TODAY = Pattern.compile("\"today([+-]\\d+)?\"");
	private static final Pattern ID = Pattern.compile("\"id\":(\\d+)");

	private final File mDir;

	private GuideServer(File dataDir) {
		mDir = dataDir;
	}

	/**
	 * Arguments: [port (8089)] [data folder (stubs/server/data)].
	 */
	public static void main(String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		final File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		start(port, dir);
		System.out.println("stand-in server on port " + port + ", data " + dir.getAbsolutePath());
	}

	/**
	 * Serves on the loopback address until stop(0) is called on the result.
	 */
	public static HttpServer start(int port, File dataDir) throws IOException {
		// Only local clients can reach it; a backlog of 0 leaves the queue length to the system.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new GuideServer(dataDir)::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			final URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				// A proxied request carries an absolute URI, so the Host header is only a
				// fallback; its port is cut off, and a missing header gives "null", which matches
				// no host and ends in 404.
				host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
			}
			final String path = uri.getPath();
			final File file = new File(mDir, path);
			if ("guide.example".equals(host) && "/syncv2.php".equals(path)) {
				send(ex, 200, "application/json; charset=utf-8", sync(query(uri.getRawQuery())).getBytes(StandardCharsets.UTF_8));
			} else if ("guide.example".equals(host) && path.startsWith("/upload/") && !path.contains("..") && file.isFile()) {
				send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
			} else if ("themoneyconverter.com".equals(host) && "/rss-feed/THB/rss.xml".equals(path)) {
				// without a rates file the feed is down: the connection closes with no answer
				if (new File(mDir, "rates.txt").isFile()) {
					send(ex, 200, "application/rss+xml; charset=utf-8", rss().getBytes(StandardCharsets.UTF_8));
				}
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			// Every path closes the exchange, including the rates case that sends nothing.
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// HttpServer treats a length of 0 as a chunked body, so an empty file is sent chunked
		// rather than with a zero length.
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		final Map<String, String> q = new HashMap<>();
		// A pair without '=' or with an empty key is dropped, a later duplicate key wins, and keys
		// are not decoded.
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			final int at = pair.indexOf('=');
			if (at > 0) {
				q.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	/**
	 * The answer of the update server: INITIAL gives every live row, UPDATE the rows changed and
	 * the rows deleted after the client's timestamp, SEQUENCE one whole table, ENTRY one row.
	 */
	private String sync(Map<String, String> q) throws IOException {
		final String type = q.getOrDefault("type", "");
		final long now = System.currentTimeMillis() / 1000;
		final LocalDate today = LocalDate.now(ZONE);
		final long todayStart = today.atStartOfDay(ZONE).toEpochSecond();
		final boolean update = "update".equals(type);
		// A missing timestamp counts as 0, so such an update always gets "newdataset".
		final long since = update ? Long.parseLong(q.getOrDefault("timestamp", "0")) : 0;
		// With created 1000, a client at 999 gets "newdataset" and a client at 1000 gets the
		// changes after 1000.
		if (update && since < Math.max(2, created())) {
			// 0 and 1 mean the client holds no data; older data is of an earlier data set
			return "{\"status\":\"newdataset\"}";
		}

		// "table id" -> time of its latest deletion
		final Map<String, Long> deletedAt = new HashMap<>();
		final Map<String, List<String>> deletes = new TreeMap<>();
		for (String[] d : lines(new File(mDir, "deleted.rows"), 3)) {
			final long ts = Long.parseLong(d[0]);
			// Several deletions of one row keep the latest, so the row stays hidden until changed
			// after it.
			deletedAt.merge(d[1] + " " + d[2], ts, Math::max);
			// A deletion at or before the client's timestamp is not sent again.
			if (update && ts > since) {
				deletes.computeIfAbsent(d[1], k -> new ArrayList<>()).add("{\"id\":" + d[2] + "}");
			}
		}

		final Map<String, List<String>> inserts = new TreeMap<>();
		final String[] names = new File(mDir, "tables").list();
		Arrays.sort(names);
		for (String name : names) {
			final String table = name.replaceFirst("\\.rows$", "");
			final List<String> rows = new ArrayList<>();
			inserts.put(table, rows);
			for (String[] r : lines(new File(mDir, "tables/" + name), 2)) {
				long ts = Long.parseLong(r[0]);
				final Matcher id = ID.matcher(r[1]);
				// A row without an id never matches a deletion and matches an entry request only
				// for an empty id.
				final String rowId = id.find() ? id.group(1) : "";
				final Long deleted = deletedAt.get(table + " " + rowId);
				// A deletion at the row's own time hides it: deleted at 100, a row at 100 is
				// dropped and a row at 101 is served.
				if (deleted != null && deleted >= ts) {
					continue;
				}
				final Matcher m = TODAY.matcher(r[1]);
				if (m.find()) {
					// dates counted from today change at midnight, and the row with them
					ts = Math.max(ts, todayStart);
				}
				// Since "since" is 0 for all but update, a row whose time is 0 or less is never
				// served.
				if (ts > since && (!"entry".equals(type) || rowId.equals(q.get("id")))) {
					// LocalDate prints ISO dates, so "today-1" becomes yesterday as "yyyy-MM-dd";
					// replaceAll restarts the matcher, so the earlier find does not skip the first
					// match.
					rows.add(m.replaceAll(d -> "\"" + today.plusDays(d.group(1) == null ? 0 : Long.parseLong(d.group(1))) + "\""));
				}
			}
		}

		final String stamp = "\"timestamp\":" + now;
		if ("initial".equals(type) || update) {
			// the client takes the table list from the insert block and applies only the
			// deletions of tables named there, so both blocks name the same tables
			inserts.values().removeIf(List::isEmpty);
			for (String table : deletes.keySet()) {
				inserts.putIfAbsent(table, new ArrayList<>());
			}
			for (String table : inserts.keySet()) {
				deletes.putIfAbsent(table, new ArrayList<>());
			}
			return "{\"status\":\"ok\",\"passcode\":false,\"payload\":{" + stamp + ",\"insert\":" + json(inserts)
					+ ",\"delete\":" + json(deletes) + ",\"entryCount\":{}}}";
		}
		// A missing data parameter gives an empty list, so sequence answers "empty" and entry
		// answers "deleted".
		final List<String> rows = inserts.getOrDefault(q.getOrDefault("data", ""), List.of());
		if ("sequence".equals(type)) {
			return rows.isEmpty() ? "{\"status\":\"empty\"}"
					: "{\"status\":\"ok\",\"payload\":{" + stamp + ",\"insert\":" + json(Map.of(q.get("data"), rows)) + "}}";
		}
		if ("entry".equals(type)) {
			// A row that is deleted, unknown or not changed after the timestamp gives "deleted".
			return rows.isEmpty() ? "{\"status\":\"deleted\"}" : "{\"status\":\"ok\",\"payload\":" + rows.get(0) + "}";
		}
		// Any other type, or none, lands here.
		return "{\"status\":\"error\"}";
	}

	/**
	 * The Unix time the data set was made, from the file "created"; no file gives 0.
	 */
	private long created() throws IOException {
		final List<String[]> created = lines(new File(mDir, "created"), 1);
		return created.isEmpty() ? 0 : Long.parseLong(created.get(0)[0]);
	}

	private static String json(Map<String, List<String>> tables) {
		final StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, List<String>> t : tables.entrySet()) {
			// Table names and rows go in as they stand: rows must already be JSON and names need
			// no escaping.
			sb.append(sb.length() > 1 ? ",\"" : "\"").append(t.getKey()).append("\":[")
					.append(String.join(",", t.getValue())).append(']');
		}
		return sb.append('}').toString();
	}

	/**
	 * The non-empty lines of a data file that are not # comments, each split into at most parts
	 * fields at white space; no file gives no lines.
	 */
	private static List<String[]> lines(File file, int parts) throws IOException {
		final List<String[]> result = new ArrayList<>();
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (!line.isBlank() && !line.startsWith("#")) {
					// The split limit keeps spaces in the last field, so a JSON row or a currency
					// name like "United States Dollar" stays whole; a line with too few fields
					// fails the request with 500.
					result.add(line.trim().split("\\s+", parts));
				}
			}
		}
		return result;
	}

	/**
	 * The currency feed, one item per line of rates.txt ("USD 0.0283 United States Dollar").
	 */
	private String rss() throws IOException {
		final String date = ZonedDateTime.now(ZONE).format(DateTimeFormatter.RFC_1123_DATE_TIME);
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
				+ "<title>Thai Baht exchange rates</title><link>http://themoneyconverter.com/THB/</link>\n"
				+ "<description>Exchange rates of the Thai Baht</description><lastBuildDate>" + date + "</lastBuildDate>\n");
		for (String[] r : lines(new File(mDir, "rates.txt"), 3)) {
			sb.append("<item><title>").append(r[0]).append("/THB</title><pubDate>").append(date)
					.append("</pubDate><description>1 Thai Baht = ")
					.append(String.format(Locale.US, "%,.4f", Double.parseDouble(r[1]))).append(' ').append(r[2])
					.append("</description></item>\n");
		}
		return sb.append("</channel></rss>\n").toString();
	}
}
