package com.pf.common.utility;

import android.util.Pair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {

	/** Convert between two date formats. */
	public static String reformat(String dateStr, String fromFormat, String toFormat) {
		String toReturn = null;
		// A new formatter per call, since SimpleDateFormat is not thread-safe. Returns null if
		// parsing fails or a format is invalid.
		SimpleDateFormat df = new SimpleDateFormat(fromFormat, Locale.US);
		try {
			Date d = df.parse(dateStr);
			df = new SimpleDateFormat(toFormat, Locale.US);
			toReturn = df.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	/** Parse using the given "SimpleDateFormat" format. */
	public static Date parse(String str, String format) {
		// Parses in the default time zone.
		return parseGmt(str, format, false);
	}

	/** Try multiple different formats on this date. */
	public static Date parseAny(String str, boolean gmt, String...formats) {
		Date date = null;
		// The first format that parses wins; returns null if none parse or no formats are given.
		for ( String format : formats ) {
			date = parseGmt(str, format, gmt);
			if (date != null) {
				break;
			}
		}
		return date;
	}

	/** Parse using the given "SimpleDateFormat" format. */
	public static Date parseGmt(String str, String format, boolean gmt) {
		Date date = null;
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
		if (gmt) {
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		try {
			date = df.parse(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	public static String format(Date date, String format) {
		return new SimpleDateFormat(format, Locale.US).format(date);
	}

	/** Format as a long date. */
	public static String formatLong(Date date) {
		// Uses the default locale, unlike the US-locale patterns elsewhere in this class.
		return DateFormat.getDateInstance(DateFormat.LONG).format(date);
	}

	/** Format as a medium date. */
	public static String formatMedium(Date date) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	/**
	 * Get date formatted as yyyy/MM/dd HH:mm:ss in the default time zone.
	 */
	public static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(date);
	}

	/** Get date formated in the legacy format. */
	@Deprecated
	public static String formatLegacy(Date date) {
		return formatDateTime(date);
	}

	/** Returns true if date falls on today, compared as yyyyMMdd with the US locale. */
	public static boolean isToday(Date date) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// Both dates are formatted in the default time zone.
		return sdf.format(new Date()).equals(sdf.format(date));
	}

	/** Whether both dates fall on the same calendar day. */
	public static boolean isSameDay(Date d1, Date d2) {
		if ((d1 == null) || (d2 == null)) {
			return false;
		} else {
			final Calendar cal1 = Calendar.getInstance();
			final Calendar cal2 = Calendar.getInstance();
			cal1.setTime(d1);
			cal2.setTime(d2);
			return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) &&
				(cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
		}
	}

	/** How many whole days + hour would it take to reach from start to end. */
	public static Pair<Integer,Integer> diffDaysAndHours(Date start, Date end) {
		final long msPerDay = 24 * 60 * 60 * 1000L;
		final long msPerHour = 60 * 60 * 1000L;
		// Do the calcs.
		long diffMs = start.getTime() - end.getTime();
		final int sign;
		if (diffMs < 0) {
			sign = -1;
			diffMs = -diffMs; // neg diff is the same as a pos diff
		} else {
			sign = 1;
		}
		int errDays = 0;
		if (diffMs >= msPerDay) {
			errDays = (int)(diffMs / msPerDay);
			// Use our days first.
			diffMs -= (errDays * msPerDay);
		}
		int errHours= 0;
		if (diffMs > msPerHour) {
			errHours = (int)(diffMs / msPerHour);
			// Use our hours first.
			diffMs -= (errHours * msPerHour);
		}
		// Round up if we have more ms left over...
		if (diffMs > 0) {
			++errHours;
		}
		// The sign is applied to days only; hours are never negative.
		return new Pair<Integer,Integer>(errDays * sign, errHours);
	}

	/** How many days does it take to reach from start to end to the nearest full day. */
	public static int diffDays(Date start, Date end) {
		final long msPerDay = 24 * 60 * 60 * 1000L;
		// Do the calcs.
		long diffMs = start.getTime() - end.getTime();
		final int sign;
		if (diffMs < 0) {
			sign = -1;
			diffMs = -diffMs; // neg diff is the same as a pos diff
		} else {
			sign = 1;
		}
		int errDays = 0;
		if (diffMs > msPerDay) {
			errDays = (int)(diffMs / msPerDay);
			// Use our days first.
			diffMs -= (errDays * msPerDay);
		}
		// Round up if we have *any* time.
		if (diffMs > 0) {
			++errDays;
		}
		return errDays * sign;
	}

	public static Date withDayAndHour(Date start, int deltaDays, int hour) {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		// Adding to DAY_OF_MONTH rolls over into the next or previous month and year.
		cal.add(Calendar.DAY_OF_MONTH, deltaDays);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.clear(Calendar.MINUTE);
		// Milliseconds are not cleared, so the result keeps those of start.
		cal.clear(Calendar.SECOND);
		return cal.getTime();
	}

}
