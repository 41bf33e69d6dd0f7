/*
 * Checks IDate in a fixed zone: text is parsed into a Unix timestamp and formatted back, and today
 * and tomorrow are tested at the edges of a day. HttpRequest then goes to a local HttpServer,
 * first to read the body of an error answer, then to fail once the server is gone.
 */
package com.mivevel.ilandguide_kohphangan_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

import ds.framework.common.HttpRequest;
import ds.framework.common.IDate;

/** IDate's time zone and day rules, and HttpRequest's answers to a server error and to no server. */
public class CommonRulesTest {
	/**
	 * Kiritimati is UTC+14, so its date often differs from the machine's own.
	 */
	private static final String ZONE = "Pacific/Kiritimati";

	@After
	public void tearDown() {
		// IDate's default zone is static, so it is put back after each test.
		IDate.setDefaultTimeZone(TimeZone.getDefault());
	}

	@Test
	public void datesAreReadShownAndSplitIntoDaysInTheAppsTimeZone() throws Exception {
		IDate.setDefaultTimeZone(TimeZone.getTimeZone(ZONE));
		IDate date = new IDate();
		// text after the pattern is ignored
		date.setDateTime("2014-05-12 20:00:00", "yyyy-MM-dd HH:mm");
		// 20:00 at UTC+14 is 06:00 UTC on the same day, which is 1399874400.
		assertEquals(1399874400, date.getTimestamp());
		assertEquals("2014-05-12 20:00", IDate.timestampToString(date.getTimestamp(), "yyyy-MM-dd HH:mm"));
		assertThrows(ParseException.class, () -> date.setDateTime("tonight", "yyyy-MM-dd HH:mm"));

		// Today is taken in the same zone as IDate, so both the first and the last second of that
		// date count as today.
		String today = LocalDate.now(ZoneId.of(ZONE)).toString();
		date.setDateTime(today + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
		assertTrue(date.isToday());
		assertFalse(date.isTomorrow());
		date.setDateTime(LocalDate.now(ZoneId.of(ZONE)).plusDays(1) + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
		assertFalse(date.isToday());
		assertTrue(date.isTomorrow());
		date.setDateTime(today + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
		assertTrue(date.isToday());
	}

	@Test
	public void aServerErrorGivesItsBodyAndNoServerThrows() throws Exception {
		// Port 0 takes a free port, and the handler answers 500 with the request's query in its
		// body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = ("error for " + ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/syncv2.php";
		HttpRequest request = new HttpRequest(url);
		request.addData("timestamp", 5);
		request.addData("type", "update");
		try {
			request.get();
		} finally {
			server.stop(0);
		}
		// The echoed query shows the pairs sent in the order they were added, joined by &, and the
		// body of a failed answer is still returned.
		assertEquals("error for timestamp=5&type=update", request.getResponse());

		assertThrows(IOException.class, request::get);
	}
}
