package com.elranex.eap.util.date;

import com.elranex.eap.util.ConstVar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Day and hour arithmetic on millisecond timestamps, and the parsing of the time texts that APs
 * report (uptime "D days HH:MM:SS", log time "yyyy-MM-dd HH:mm:ss").
 */
public class DayTime {
	private static final Logger logger = LoggerFactory.getLogger(DayTime.class);

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * Formats tried, in order, for an AP log time.
	 */
	private static final String[] LOG_TIME_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss" };

	/**
	 * The timestamp one day (24 hours) before the given one, in ms.
	 */
	public static long getLastDay(long timeStamp) {
		// Exactly 24 hours, so across a daylight saving change the wall-clock time moves by an
		// hour.
		return timeStamp - DAY_MILLIS;
	}

	/**
	 * The timestamp one calendar month before the given one, in ms.
	 */
	public static long getLastMonth(long timeStamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeStamp);
		// Calendar clamps to the month's last day, e.g. 31 March gives 28 or 29 February. Uses the
		// default time zone.
		calendar.add(Calendar.MONTH, -1);
		return calendar.getTimeInMillis();
	}

	/**
	 * The date the given number of days (24 hours each) before now.
	 */
	public static Date getDateFromPreDays(int days) {
		// days is widened to long before the multiply, so 30 days is 2,592,000,000 ms with no int
		// overflow. A negative count gives a future date.
		return new Date(System.currentTimeMillis() - days * DAY_MILLIS);
	}

	/**
	 * The start of the current hour, in ms.
	 */
	public static long getCurrentHour() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// The hour stays in the default time zone, e.g. 14:37:12.500 gives 14:00:00.000.
		return calendar.getTimeInMillis();
	}

	/**
	 * Seconds of an AP uptime "D days HH:MM:SS"; null or empty gives 0, text in another form
	 * gives 0 and is logged.
	 */
	public static Long transferUpTime(String upTime) {
		try {
			return ConstVar.transferDuration(upTime);
		} catch (RuntimeException e) {
			logger.warn("illegal uptime {}", upTime);
			return 0L;
		}
	}

	/**
	 * The date of an AP log time, or null when it is null or in no known format.
	 */
	public static Date transferDate(String time) {
		if (time == null) {
			return null;
		}
		for (String format : LOG_TIME_FORMATS) {
			// New per call, since SimpleDateFormat is not thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			// Rejects out-of-range fields such as "2020-02-30 10:00:00" instead of rolling them
			// over.
			sdf.setLenient(false);
			try {
				// parse(String) may stop before the end, so trailing text after a valid time is
				// ignored.
				return sdf.parse(time.trim());
			} catch (ParseException e) {
				// try the next format
			}
		}
		logger.debug("illegal log time {}", time);
		return null;
	}
}
