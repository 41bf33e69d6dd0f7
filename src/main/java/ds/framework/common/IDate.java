package ds.framework.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time (now by default) read and shown in a time zone; timestamps are in seconds.
 */
public class IDate {
	/**
	 * Read when an instance is made, so changing it later leaves existing dates in their zone.
	 */
	private static TimeZone sDefaultTimeZone = TimeZone.getDefault();

	private long mTime;
	private TimeZone mTimeZone;

	public IDate() {
		mTime = System.currentTimeMillis();
		mTimeZone = sDefaultTimeZone;
	}

	/**
	 * Time zone of new instances and of timestampToString.
	 */
	public static void setDefaultTimeZone(TimeZone timeZone) {
		sDefaultTimeZone = timeZone;
	}

	public static String timestampToString(int seconds, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(sDefaultTimeZone);
		// 1000L makes the product a long. In int, seconds * 1000 overflows past 2,147,483 s (about
		// 24.8 days).
		return format.format(new Date(seconds * 1000L));
	}

	public void setTimezone(TimeZone timeZone) {
		mTimeZone = timeZone;
	}

	/**
	 * Parses the value with the pattern in this date's time zone; text after the pattern is
	 * ignored, so "2014-05-12 20:00:00" reads with "yyyy-MM-dd HH:mm".
	 */
	public void setDateTime(String value, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(mTimeZone);
		// Throws ParseException when the start of the value does not match the pattern.
		mTime = format.parse(value).getTime();
	}

	public int getTimestamp() {
		// Seconds, truncated toward zero; they fit while below 2^31.
		return (int) (mTime / 1000);
	}

	/**
	 * The date without time, ending in ", yyyy", e.g. "May 12, 2014".
	 */
	public String getDateString() {
		// Month names follow the default locale.
		SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");
		format.setTimeZone(mTimeZone);
		return format.format(new Date(mTime));
	}

	/**
	 * Milliseconds from the other date to this one (now for a new instance); positive when the
	 * other date is earlier.
	 */
	public long differenceTillNow(IDate other) {
		// E.g. other one hour earlier gives 3,600,000.
		return mTime - other.mTime;
	}

	public boolean isBeforeNow() {
		return mTime < System.currentTimeMillis();
	}

	public boolean isToday() {
		// Compares day starts in this date's zone rather than 24-hour spans, so 23:59 and 00:01
		// are different days.
		return dayStart(mTime) == dayStart(System.currentTimeMillis());
	}

	public boolean isTomorrow() {
		Calendar tomorrow = calendar(System.currentTimeMillis());
		// Adds a calendar day, not 24 hours, so days with a clock shift still land on the next
		// date.
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		return dayStart(mTime) == dayStart(tomorrow.getTimeInMillis());
	}

	/**
	 * In the same calendar week as today.
	 */
	public boolean isThisWeek() {
		return weekStart(mTime) == weekStart(System.currentTimeMillis());
	}

	private Calendar calendar(long time) {
		Calendar c = Calendar.getInstance(mTimeZone);
		c.setTimeInMillis(time);
		return c;
	}

	private long dayStart(long time) {
		Calendar c = calendar(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private long weekStart(long time) {
		Calendar c = calendar(dayStart(time));
		// The +7 keeps the value non-negative. E.g. Wednesday (4) with Sunday (1) first goes back
		// 3 days; with Monday (2) first it goes back 2.
		int back = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
		c.add(Calendar.DAY_OF_MONTH, -back);
		return c.getTimeInMillis();
	}
}
