/*
 * Holds a time of day as three ints, used for the start time of a ScheduleTime. Neither the
 * constructors nor the setters check ranges, so a value such as 25 is kept as given.
 */
package com.elranex.eap.domain.scheduler.bean;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A time of the day: hour (0-23), minute and second.
 */
public class HMS {

    private int hour;
    private int minute;
    private int second;

    /**
     * Leaves all three fields at 0, which is midnight.
     */
    public HMS() {
    }

    public HMS(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    @Override
    public String toString() {
        // Prints all three fields by reflection.
        return ToStringBuilder.reflectionToString(this);
    }
}
