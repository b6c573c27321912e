/*
 * Turns a ScheduleTime into a Quartz-style cron string and computes the next firing time in epoch
 * milliseconds. Both paths switch on the timing type: hourly, daily, weekly, monthly or yearly.
 * nextExecuteTime starts from today at the start time and moves one shared Calendar to the next
 * matching time. It uses weekdayNumbers for weekly days, and isDayWithinMonth with isLeapYear to
 * skip months too short for the chosen day. A null ScheduleTime gives null or 0.
 */
package com.elranex.eap.monitor.task.util;

import com.elranex.eap.domain.scheduler.bean.HMS;
import com.elranex.eap.domain.scheduler.bean.ScheduleTime;
import com.elranex.eap.domain.scheduler.bean.TimingType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The utils class for create cron expression.
 *
 */
public class CronUtils {

    /**
     * Days per month from January, indexed like Calendar.MONTH. February's 29th day in leap years
     * is added in isDayWithinMonth.
     */
    private static final ArrayList<Integer> DAYS_IN_MONTH = new ArrayList<>(
            Arrays.asList(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31));
    /**
     * One shared Calendar used by every static method; nextExecuteTime is synchronized so calls
     * from several threads take turns on its fields.
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * transfer scheduleTime to cron expression.
     * @param scheduleTime schedule time
     * @return cron expression
     */
    public static String toCronExpression(ScheduleTime scheduleTime) {
        if (scheduleTime == null) {
            return null;
        }

        TimingType timingType = scheduleTime.getTimingType();
        HMS startTime = scheduleTime.getStartTime();
        // The fields are seconds, minutes, hours, day of month, month and day of week, where ?
        // leaves a day field unset. Hourly puts start/step in the hour field, so a start of
        // 08:00:00 with getHour 6 gives "0 0 8/6 * * ?".
        if (timingType.equals(TimingType.Hourly)) {
            return startTime.getSecond() + " " + startTime.getMinute() + " " +
                    startTime.getHour() + "/" + scheduleTime.getHour() + " * * ?";
        } else if (timingType.equals(TimingType.Daily)) {
            return startTime.getSecond() + " " + startTime.getMinute() + " " +
                    startTime.getHour() + " * * ?";
        } else if (timingType.equals(TimingType.Weekly)) {
            String weeks = weekdayNumbers(scheduleTime);
            // Weekly leaves day of month as ? and lists the chosen days, so 13:00:00 on Monday and
            // Friday gives "0 0 13 ? * 1,5".
            return startTime.getSecond() + " " + startTime.getMinute() + " " +
                    startTime.getHour() + " ? * " + weeks;
        } else if (timingType.equals(TimingType.Monthly)) {
            return startTime.getSecond() + " " + startTime.getMinute() + " " +
                    startTime.getHour() + " " + scheduleTime.getDayOfMonth() +
                    " * ?";
        } else if (timingType.equals(TimingType.Yearly)) {
            // Yearly fills both day of month and month, so 13:00:00 on day 1 of month 6 gives "0 0
            // 13 1 6 ?".
            return startTime.getSecond() + " " + startTime.getMinute() + " " +
                    startTime.getHour() + " " + scheduleTime.getDayOfMonth() + " " +
                    scheduleTime.getMonthOfYear() + " ?";
        } else {
            return null;
        }
    }

    /**
     * get next execute time.
     * @param scheduleTime schedule time
     * @return time
     */
    public static synchronized long nextExecuteTime(ScheduleTime scheduleTime) {
        calendar.setTimeInMillis(System.currentTimeMillis());

        if (scheduleTime == null) {
            return 0L;
        }

        HMS hms = scheduleTime.getStartTime();
        // From here the calendar holds today at the start time with milliseconds zeroed, and each
        // branch shifts it from there.
        calendar.set(Calendar.HOUR_OF_DAY, hms.getHour());
        calendar.set(Calendar.MINUTE, hms.getMinute());
        calendar.set(Calendar.SECOND, hms.getSecond());
        calendar.set(Calendar.MILLISECOND, 0);

        TimingType timingType = scheduleTime.getTimingType();
        if (timingType.equals(TimingType.Hourly)) {
            long nextExe = calendar.getTimeInMillis();
            // Steps forward by getHour hours until past now, and a step that crosses midnight
            // restarts at the start hour on the new day. Example: start 08:00, step 6, now 21:00.
            // The times 08, 14 and 20 are past, and 02:00 tomorrow is reset to 08:00 tomorrow.
            while (nextExe <= System.currentTimeMillis()) {
                int day = calendar.get(Calendar.DAY_OF_YEAR);
                calendar.add(Calendar.HOUR_OF_DAY, scheduleTime.getHour());
                if (calendar.get(Calendar.DAY_OF_YEAR) != day) {
                    calendar.set(Calendar.HOUR_OF_DAY, hms.getHour());
                }
                nextExe = calendar.getTimeInMillis();
            }
        } else if (timingType.equals(TimingType.Daily)) {
            // A start time already past, or equal to now, moves to tomorrow.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (timingType.equals(TimingType.Weekly)) {
            // Weeks run Sunday to Saturday here, whatever the default locale.
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            System.err.println(dayOfWeek);
            String weekdayNumbers = weekdayNumbers(scheduleTime);
            // With no weekday chosen the schedule never runs, so there is no next time.
            if (weekdayNumbers.isEmpty()) {
                return 0L;
            }
            // The days arrive in ascending order from 0 to 6, and adding 1 maps them onto
            // Calendar's SUNDAY=1 to SATURDAY=7. So the first later day found is the nearest one
            // this week. Example: on Wednesday (4) with Monday and Friday chosen, 2 is skipped and
            // 6 sets Friday.
            String[] dayOfWeeks = weekdayNumbers.split(",");
            if (dayOfWeeks != null) {
                boolean calacel = true;
                for (int i = 0; i < dayOfWeeks.length; ++i) {
                    int chosenDay = Integer.parseInt(dayOfWeeks[i]) + 1;
                    System.err.println(chosenDay);
                    if (chosenDay > dayOfWeek) {
                        calendar.set(Calendar.DAY_OF_WEEK, chosenDay);
                        calacel = false;
                        break;
                    } else if (chosenDay == dayOfWeek &&
                            calendar.getTimeInMillis() > System.currentTimeMillis()) {
                        calacel = false;
                        break;
                    }
                }

                // calacel stays true when no chosen day remains this week, so the calendar moves a
                // week ahead to the first chosen day.
                if (calacel) {
                    calendar.add(Calendar.WEEK_OF_YEAR, 1);
                    calendar.set(Calendar.DAY_OF_WEEK,
                            Integer.valueOf(dayOfWeeks[0]) + 1);
                }
            }
        } else if (timingType.equals(TimingType.Monthly)) {
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            // If today is past the chosen day, or is that day after the start time, the target
            // moves to next month.
            if (dayOfMonth > scheduleTime.getDayOfMonth()) {
                calendar.add(Calendar.MONTH, 1);
            } else if (dayOfMonth == scheduleTime.getDayOfMonth() &&
                    (calendar.getTimeInMillis() < System.currentTimeMillis())) {
                calendar.add(Calendar.MONTH, 1);
            }

            // Example: day 31, on Jan 31 after 13:00. The add gives Feb 28, since Calendar clamps
            // the day. February has no 31st, so the loop moves to March and the day is then set to
            // 31.
            while (!isDayWithinMonth(scheduleTime.getDayOfMonth())) {
                calendar.add(Calendar.MONTH, 1);
            }

            calendar.set(Calendar.DAY_OF_MONTH, scheduleTime.getDayOfMonth());
        } else if (timingType.equals(TimingType.Yearly)) {
            // getMonthOfYear counts from 1 for January, as the cron month field does, while
            // Calendar.MONTH counts from 0.
            int scheduledMonth = scheduleTime.getMonthOfYear() - 1;
            int monthOfYear = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            // Example for day 1 of month 6: on 15 June the target moves to next year, while on 20
            // May it stays in this year and becomes 1 June.
            if (monthOfYear > scheduledMonth ||
                    (monthOfYear == scheduledMonth &&
                    dayOfMonth > scheduleTime.getDayOfMonth())) {
                calendar.add(Calendar.YEAR, 1);
            } else if (monthOfYear == scheduledMonth &&
                    dayOfMonth == scheduleTime.getDayOfMonth() &&
                    (calendar.getTimeInMillis() < System.currentTimeMillis())) {
                calendar.add(Calendar.YEAR, 1);
            }

            calendar.set(Calendar.MONTH, scheduledMonth);
            calendar.set(Calendar.DAY_OF_MONTH, scheduleTime.getDayOfMonth());
        }
        return calendar.getTimeInMillis();
    }

    // comma separated list of the chosen weekdays, 0 = sunday
    private static String weekdayNumbers(ScheduleTime scheduleTime) {
        // Each selected day adds ",n"; substring(1) then drops the leading comma. With no day
        // selected the list stays empty.
        String weekdayNumbers = "";

        if (scheduleTime.isSun()) {
            weekdayNumbers += ",0";
        }
        if (scheduleTime.isMon()) {
            weekdayNumbers += ",1";
        }
        if (scheduleTime.isTues()) {
            weekdayNumbers += ",2";
        }
        if (scheduleTime.isWen()) {
            weekdayNumbers += ",3";
        }
        if (scheduleTime.isThurs()) {
            weekdayNumbers += ",4";
        }
        if (scheduleTime.isFri()) {
            weekdayNumbers += ",5";
        }
        if (scheduleTime.isSat()) {
            weekdayNumbers += ",6";
        }
        return weekdayNumbers.isEmpty() ? weekdayNumbers : weekdayNumbers.substring(1);
    }

    // whether the calendar's current month has the given day
    private static boolean isDayWithinMonth(int day) {
        // Reads the month and year from the shared calendar, so the answer is about whatever month
        // nextExecuteTime has moved it to.
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int daysWithinMonth = DAYS_IN_MONTH.get(month);

        // It is February and year is leap year
        if (month == 1 && isLeapYear(year)) {
            daysWithinMonth = daysWithinMonth + 1;
        }

        return daysWithinMonth >= day;
    }

    private static boolean isLeapYear(int year) {
        // Under this rule 1900 is not a leap year but 2000 is.
        if (year % 100 == 0) {
            return year % 400 == 0;
        }

        return year % 4 == 0;
    }

    /**
     * Prints the cron string "0 0 13 31 * ?" and the next run time for a monthly schedule at
     * 13:00:00 on day 31.
     */
    public static void main(String[] args) {
        ScheduleTime scheduleTime = new ScheduleTime();
        scheduleTime.setStartTime(new HMS(13, 00, 00));
        scheduleTime.setTimingType(TimingType.Monthly);
        scheduleTime.setDayOfMonth(31);

        System.out.println("monthly : " + toCronExpression(scheduleTime));
        System.out.println(new Date(nextExecuteTime(scheduleTime)).
                toLocaleString());
    }
}
