/*
 * Describes a recurring moment as plain values, with enums for the week, weekday and month, filled
 * from JSON by Jackson, which ignores unknown properties.
 */
package com.elranex.eap.domain.globalsetting.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A yearly recurring moment: the n-th weekday of a month at an hour and minute.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecurringTime {
    private WeekNum weekNum;
    private WeekDay weekDay;
    private Month month;
    /**
     * hour and min are Integer and unchecked, so null or out-of-range values such as 25 are kept
     * as given.
     */
    private Integer hour;
    private Integer min;

    public WeekNum getWeekNum() {
        return weekNum;
    }

    public void setWeekNum(WeekNum weekNum) {
        this.weekNum = weekNum;
    }

    public WeekDay getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(WeekDay weekDay) {
        this.weekDay = weekDay;
    }

    public Month getMonth() {
        return month;
    }

    public void setMonth(Month month) {
        this.month = month;
    }

    public Integer getHour() {
        return hour;
    }

    public void setHour(Integer hour) {
        this.hour = hour;
    }

    public Integer getMin() {
        return min;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    @Override
    public String toString() {
        // Prints every field, enums by constant name, for example RecurringTime [weekNum=Last,
        // weekDay=Sun, month=Mar, hour=2, min=0].
        return "RecurringTime [weekNum=" + weekNum + ", weekDay=" + weekDay + ", month=" + month + ", hour=" + hour
                + ", min=" + min + "]";
    }
}
