package com.elranex.eap.monitor.kickout;

import java.util.Calendar;

/**
 * Bounds of the current local day in epoch seconds, the unit of guest start and end times.
 */
public class DayBounds {

	private DayBounds() {
	}

	/**
	 * The local midnight that starts today.
	 */
	public static long todayStart() {
		Calendar calendar = Calendar.getInstance();
		// HOUR_OF_DAY rather than HOUR, so an afternoon time does not keep its PM.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis() / 1000;
	}

	/**
	 * The last second of today.
	 */
	public static long todayEnd() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(todayStart() * 1000);
		// A calendar day rather than 86400 seconds, so days of a daylight-saving change (23 or 25
		// hours) still end at the next midnight.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		// Minus one because the next midnight is tomorrow's first second.
		return calendar.getTimeInMillis() / 1000 - 1;
	}
}
