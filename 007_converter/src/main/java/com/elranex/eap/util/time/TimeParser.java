package com.elranex.eap.util.time;

import com.elranex.eap.util.date.DayTime;

import java.util.Date;

/**
 * Parsing of the time texts that APs report; the work is done by {@link DayTime}.
 */
public class TimeParser {

    /**
     * Seconds of an uptime "D days HH:MM:SS"; null, empty or unreadable text gives 0.
     */
    public static Long toSeconds(String upTime) {
        return DayTime.transferUpTime(upTime);
    }

    /**
     * The date of a log time, or null when it is null or unreadable.
     */
    public static Date toDate(String time) {
        return DayTime.transferDate(time);
    }
}
