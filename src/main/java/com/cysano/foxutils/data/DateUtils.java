/*
 * Date and duration formatting for lists and chats. Calendar dates use the device's default time
 * zone and locale. Each call makes its own SimpleDateFormat, so no formatter instance is shared
 * between threads.
 */
package com.cysano.foxutils.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/** Chat rows get a new time mark when this much time lies between two messages. */
	private static final long UPDATE_GAP = 5 * 60 * 1000L;

	/** Today's date, e.g. 2014-05-01. */
	public static String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
	}

	/**
	 * A short time for lists: "HH:mm" today, "MM-dd HH:mm" this year, "yyyy-MM-dd HH:mm" before.
	 */
	public static String getDateToStr(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		String pattern;
		// The year is compared first, so the same day of the year in another year still shows the
		// full date.
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd HH:mm";
		} else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
			// A time from yesterday in the same year shows month, day and time, for example MM-dd
			// 09:30.
			pattern = "MM-dd HH:mm";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(then.getTime());
	}

	/**
	 * Formats a length in seconds down from the given Calendar field: Calendar.MINUTE (12) gives
	 * 1'05" or 8", Calendar.HOUR or HOUR_OF_DAY gives 1:02'05", Calendar.SECOND gives 65".
	 */
	public static String formatTimeLong(long seconds, int largestField) {
		if (seconds < 0) {
			// A negative length is clamped, so it prints as 0".
			seconds = 0;
		}
		if (largestField == Calendar.SECOND) {
			return seconds + "\"";
		}
		long minutes = seconds / 60;
		long secs = seconds % 60;
		if (largestField == Calendar.HOUR || largestField == Calendar.HOUR_OF_DAY) {
			long hours = minutes / 60;
			minutes = minutes % 60;
			if (hours > 0) {
				// 3725 s is 1 h 2 min 5 s, which prints as 1:02'05". Under an hour, it falls
				// through to the minute form.
				return String.format(Locale.US, "%d:%02d'%02d\"", hours, minutes, secs);
			}
		}
		if (minutes > 0) {
			// Every other field, MINUTE included, lands here with minutes unbounded: 3725 s gives
			// 62'05" and 65 s gives 1'05".
			return String.format(Locale.US, "%d'%02d\"", minutes, secs);
		}
		return secs + "\"";
	}

	/** True when two messages lie far enough apart to show a new time mark between them. */
	public static boolean adjustNeedUpdate(Date previous, Date current) {
		if (previous == null || current == null) {
			// A missing side always gets a time mark, so the first message of a chat shows one.
			return true;
		}
		// The order of the two dates does not matter, and exactly five minutes counts: 300000 ms
		// apart gives true.
		return Math.abs(current.getTime() - previous.getTime()) >= UPDATE_GAP;
	}

	/**
	 * Reads a server time stamp: epoch milliseconds, or "yyyy-MM-dd HH:mm:ss". Anything else
	 * gives the current time, the moment the answer arrived.
	 */
	public static Date parse(String timeStamp) {
		if (timeStamp != null) {
			String text = timeStamp.trim();
			if (text.matches("\\d+")) {
				// All-digit text is read as epoch milliseconds. A value too large for a long
				// throws NumberFormatException out of this method.
				return new Date(Long.parseLong(text));
			}
			try {
				// Parsed in the default time zone. DateFormat.parse reads from the start and
				// ignores any trailing text.
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(text);
			} catch (ParseException e) {
				// falls through to now
			}
		}
		// null or unreadable input gives the current time.
		return new Date();
	}
}
