package com.elranex.eap.util.time;

import java.util.Calendar;
import java.util.Date;

/**
 * Time points of the statistics and retention code, in milliseconds and local time. A day
 * number (toDay) is the local date as yyyyMMdd, e.g. 20240131.
 */
public class TimeUtils {

    private static final long HOUR_MILLIS = 60L * 60 * 1000;
    /**
     * Long arithmetic throughout: 86,400,000 ms per day.
     */
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

    /** Hourly statistics cover the last 24 hours before the current hour. */
    private static final int HOURLY_SPAN_HOURS = 24;

    /** Daily statistics cover the last 30 days before the current day. */
    private static final int DAILY_SPAN_DAYS = 30;

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The date the given number of days (24 hours each) before now.
     */
    public static Date getDateBeforeDays(int days) {
        // The int days is promoted to long before multiplying, so large counts do not overflow
        // int. Days are fixed 24-hour spans, so across a DST change the result is an hour off the
        // local clock time.
        return new Date(System.currentTimeMillis() - days * DAY_MILLIS);
    }

    /**
     * The start of the hourly statistics window: the start of the hour of time, less 24 hours.
     */
    public static long getHourlyStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // For example, 14:35 becomes 14:00 today, then 14:00 on the day before.
        calendar.add(Calendar.HOUR_OF_DAY, -HOURLY_SPAN_HOURS);
        return calendar.getTimeInMillis();
    }

    /**
     * The start of the daily statistics window: the given day start less 30 days.
     */
    public static long getDailyStart(long dayStart) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayStart);
        // Adding calendar days keeps local midnight even when a day in between has 23 or 25 hours.
        // 15 March gives 13 February in a non-leap year.
        calendar.add(Calendar.DAY_OF_MONTH, -DAILY_SPAN_DAYS);
        return calendar.getTimeInMillis();
    }

    /**
     * The local midnight that starts the day of time.
     */
    public static long truncateToDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The local date of time as yyyyMMdd.
     */
    public static int toDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // MONTH is zero-based, hence the +1. 31 Jan 2024 gives 2024*10000 + 1*100 + 31 = 20240131.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The local midnight that starts the day yyyyMMdd.
     */
    public static long getDayBegin(int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds, which set(y, m, d, h, min, s) would otherwise leave at
        // their current value.
        calendar.clear();
        // The calendar is lenient by default, so an impossible day such as 20240230 rolls over
        // into March.
        calendar.set(day / 10000, (day / 100) % 100 - 1, day % 100, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The last millisecond of the day yyyyMMdd.
     */
    public static long getDayEnd(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDayBegin(day));
        // One calendar day, not DAY_MILLIS, so 23- and 25-hour days end right. The -1 gives
        // 23:59:59.999.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }
}
