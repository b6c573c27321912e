/*
 * Turns a user's ScheduleTime into a seconds-first cron expression and into the epoch millis of
 * its next run, for hourly, daily, weekly and monthly timing. getNextExecute works on one shared
 * static Calendar, which is why it is synchronized, and monthHasDay reads that same Calendar, so
 * it gives the right answer only while getNextExecute is using it. Weekdays are coded 0 for Sunday
 * through 6 for Saturday.
 */
package com.elranex.eap.monitor.task.interval;

import com.elranex.eap.domain.scheduler.bean.HMS;
import com.elranex.eap.domain.scheduler.bean.ScheduleTime;
import com.elranex.eap.domain.scheduler.bean.TimingType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * calculate execute rate
 *
 */
public class JobInterval {

    /**
     * Days per month indexed by Calendar.MONTH, where 0 is January; February is stored as 28 and
     * monthHasDay adds the leap day.
     */
    private final static ArrayList<Integer> DAY_OF_MONTHS= new ArrayList<Integer>(Arrays.asList(31,28,31,30,31,30,31,31,30,31,30,31));

    /**
     * Shared by every call, so it may only be read or changed while the class lock taken by
     * getNextExecute is held.
     */
    private static Calendar calendar = Calendar.getInstance();

	/**
	 * Builds six fields, seconds first: Daily at 13:05:00 gives "0 5 13 * * ?", Hourly from 08:00
	 * every 6 hours gives "0 0 8/6 * * ?". A timing type matching none of the four branches gives
	 * null.
	 */
	public static String generateCron(ScheduleTime scheduleTime){
        if (scheduleTime == null) {
            return null;
        }
		TimingType timingType=scheduleTime.getTimingType();
		HMS hms=scheduleTime.getStartTime();
		if(timingType.equals(TimingType.Hourly)) {
			return hms.getSecond() + " " + hms.getMinute() + " " +hms.getHour() + "/" + scheduleTime.getHour()+" * * ?";
		}else if(timingType.equals(TimingType.Daily)) {
			return hms.getSecond() + " " + hms.getMinute() + " " +hms.getHour() + " "+"* * ?";
		}else if(timingType.equals(TimingType.Weekly)){
			String weekday=dayOfWeek(scheduleTime);
			return hms.getSecond() + " " + hms.getMinute() + " " +hms.getHour() + " "+"? * "+weekday;
		}else if(timingType.equals(TimingType.Monthly)) {
			return hms.getSecond() + " " + hms.getMinute() + " " +hms.getHour() + " "+scheduleTime.getDayOfMonth()+" * ?";
		}
		return null;
	}

	/**
	 * Returns the epoch millis of the next run, or 0 for null input or a weekly schedule with no
	 * weekday, starting from today's date at the schedule's start time.
	 */
	public static synchronized long getNextExecute(ScheduleTime scheduleTime){
		// Reset to now first, because the shared calendar still holds whatever the previous call
		// left in it.
		calendar.setTimeInMillis(System.currentTimeMillis());
        if (scheduleTime == null) {
            return 0;
        }
		HMS hms=scheduleTime.getStartTime();
		calendar.set(Calendar.HOUR_OF_DAY, hms.getHour());
        calendar.set(Calendar.MINUTE, hms.getMinute());
        calendar.set(Calendar.SECOND, hms.getSecond());
        calendar.set(Calendar.MILLISECOND , 0);
		TimingType timingType=scheduleTime.getTimingType();
		if(timingType.equals(TimingType.Hourly)) {
		    long tmp = calendar.getTimeInMillis();
		    // Steps forward by the interval until past now, but never across midnight: a step that
		    // lands on a new day is undone and replaced by the next day at the start hour. Start
		    // 08:00 every 6 hours at 21:00 gives 08, 14, 20, then 02 would cross midnight, so the
		    // result is tomorrow at 08:00.
		    while (tmp <= System.currentTimeMillis()) {
		        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		        calendar.add(Calendar.HOUR_OF_DAY, scheduleTime.getHour());
		        if (calendar.get(Calendar.DAY_OF_YEAR) != dayOfYear) {
		            calendar.add(Calendar.HOUR_OF_DAY, -scheduleTime.getHour());
		            calendar.add(Calendar.DAY_OF_MONTH, 1);
		            calendar.set(Calendar.HOUR_OF_DAY, hms.getHour());
		        }
                tmp = calendar.getTimeInMillis();
            }
		}else if(timingType.equals(TimingType.Daily)) {
		    long tmp = calendar.getTimeInMillis();
		    // Today's start time has passed or is exactly now, so the run moves to the same time
		    // tomorrow.
		    if (tmp <= System.currentTimeMillis()) {
		        calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
		}else if(timingType.equals(TimingType.Weekly)){
		    // Calendar counts Sunday as 1, so the 0-based weekday codes get +1 before comparing.
		    int day = calendar.get(Calendar.DAY_OF_WEEK);
            System.err.println(day);
		    String weekday= dayOfWeek(scheduleTime);
		    // With no weekday chosen the schedule never runs, so there is no next time.
		    if (weekday.isEmpty()) {
		        return 0;
		    }
			String[] weekdayArray=weekday.split(",");
			if(weekdayArray!=null) {
                boolean nextWeek = true;
                // Codes come in ascending order, so the first later day wins: today Wednesday (4)
                // with Monday and Friday selected gives dayId 2, then 6, adding 2 days to reach
                // Friday. Today itself counts only while its start time is still ahead.
                for (int i = 0; i < weekdayArray.length; i++) {
                    int dayId = Integer.valueOf(weekdayArray[i]) + 1;
                    System.err.println(dayId);
                    if (dayId > day) {
                        nextWeek = false;
                        calendar.add(Calendar.DAY_OF_MONTH, dayId - day);
                        break;
                    }

                    if (dayId == day) {
                        long tmp = calendar.getTimeInMillis();
                        if (tmp > System.currentTimeMillis()) {
                            nextWeek = false;
                            break;
                        }
                    }
                }
                // No selected day remains this week, so go to the first selected day next week:
                // Monday only, from Wednesday, adds 7+0+1-4 = 4... computed as 7 + 1 + 1 - 4 = 5
                // days.
                if (nextWeek) {
                    calendar.add(Calendar.DAY_OF_MONTH, 7 + Integer.valueOf(weekdayArray[0]) + 1 - day);
                }
            }
		}else if(timingType.equals(TimingType.Monthly)) {

            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // The target day is already past this month, or is today with its start time gone, so
            // the search starts next month.
            if (day > scheduleTime.getDayOfMonth()) {
                calendar.add(Calendar.MONTH, 1);
            } else if (day == scheduleTime.getDayOfMonth()) {
                long tmp = calendar.getTimeInMillis();
                if (tmp < System.currentTimeMillis()) {
                    calendar.add(Calendar.MONTH, 1);
                }
            }
            // Skips months too short for the day; for day 31 reached from April, April fails and
            // May is used. The day is set only after a fitting month is found.
            while (!monthHasDay(scheduleTime.getDayOfMonth())) {
                calendar.add(Calendar.MONTH, 1);
            }
            calendar.set(Calendar.DAY_OF_MONTH, scheduleTime.getDayOfMonth());
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * Comma separated list of the selected days, 0 for Sunday; empty when no day is selected.
	 */
	private static String dayOfWeek(ScheduleTime scheduleTime){
		String weekday="";
		if(scheduleTime.isSun())
			weekday =weekday+",0";
		if(scheduleTime.isMon())
			weekday =weekday+",1";
		if(scheduleTime.isTues())
			weekday =weekday+",2";
		if(scheduleTime.isWen())
			weekday =weekday+",3";
		if(scheduleTime.isThurs())
			weekday =weekday+",4";
		if(scheduleTime.isFri())
			weekday =weekday+",5";
		if(scheduleTime.isSat())
			weekday =weekday+",6";
		return weekday.isEmpty() ? weekday : weekday.substring(1);
	}

	/**
	 * Checks the shared calendar's current month and year, so it only works inside getNextExecute.
	 */
	private static boolean monthHasDay(int dayOfMonth) {
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int day = DAY_OF_MONTHS.get(month);
        if (month == 1 && isLeapYear(year)) {
            day += 1;
        }
        return day >= dayOfMonth;
    }

    /**
     * Gregorian rule: 2000 is a leap year, 1900 is not, 2024 is.
     */
    private static boolean isLeapYear(int year) {
        if (year % 100 == 0) {
            return year % 400 == 0;
        }
        return year % 4 == 0;
    }

	/**
	 * Prints the cron and the next run for a monthly schedule on the 31st at 13:00.
	 */
	public static void main(String[] args) {
        ScheduleTime st=new ScheduleTime();
        st.setStartTime(new HMS(13,00,00));
        st.setTimingType(TimingType.Monthly);
        st.setDayOfMonth(31);
        System.out.println("monthly : "+JobInterval.generateCron(st));
        System.out.println(new Date(JobInterval.getNextExecute(st)).toLocaleString());
    }
}
