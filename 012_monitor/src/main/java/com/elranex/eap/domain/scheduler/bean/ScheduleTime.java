/*
 * A plain bean nested in Schedule that performs no checks of its own. Which fields apply depends
 * on timingType; fields belonging to other timing types keep whatever they hold, 0 or false by
 * default.
 */
package com.elranex.eap.domain.scheduler.bean;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * When a scheduled task runs: how often, the time of the day it starts, the interval in hours
 * (hourly tasks), the week days (weekly tasks), the day of the month (monthly tasks) and the
 * month (yearly tasks).
 */
public class ScheduleTime {

    /**
     * Null until set, in which case no timing type is chosen.
     */
    private TimingType timingType;
    /**
     * Null until set; a caller reading the start hour must handle that case.
     */
    private HMS startTime;
    private int hour;
    /**
     * One separate flag per week day rather than a set, so a weekly schedule with every flag false
     * names no day at all.
     */
    private boolean mon;
    private boolean tues;
    private boolean wen;
    private boolean thurs;
    private boolean fri;
    private boolean sat;
    private boolean sun;
    /**
     * A primitive int: an unset value reads as 0, not null, so it cannot be told apart from an
     * explicit 0.
     */
    private int dayOfMonth;
    private int monthOfYear;

    public ScheduleTime() {
    }

    public TimingType getTimingType() {
        return timingType;
    }

    public void setTimingType(TimingType timingType) {
        this.timingType = timingType;
    }

    public HMS getStartTime() {
        return startTime;
    }

    public void setStartTime(HMS startTime) {
        this.startTime = startTime;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public boolean isMon() {
        return mon;
    }

    public void setMon(boolean mon) {
        this.mon = mon;
    }

    public boolean isTues() {
        return tues;
    }

    public void setTues(boolean tues) {
        this.tues = tues;
    }

    public boolean isWen() {
        return wen;
    }

    public void setWen(boolean wen) {
        this.wen = wen;
    }

    public boolean isThurs() {
        return thurs;
    }

    public void setThurs(boolean thurs) {
        this.thurs = thurs;
    }

    public boolean isFri() {
        return fri;
    }

    public void setFri(boolean fri) {
        this.fri = fri;
    }

    public boolean isSat() {
        return sat;
    }

    public void setSat(boolean sat) {
        this.sat = sat;
    }

    public boolean isSun() {
        return sun;
    }

    public void setSun(boolean sun) {
        this.sun = sun;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getMonthOfYear() {
        return monthOfYear;
    }

    public void setMonthOfYear(int monthOfYear) {
        this.monthOfYear = monthOfYear;
    }

    @Override
    public String toString() {
        // Prints every field by reflection, including the nested start time.
        return ToStringBuilder.reflectionToString(this);
    }
}
