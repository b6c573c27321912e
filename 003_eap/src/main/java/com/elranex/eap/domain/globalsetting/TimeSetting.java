/*
 * Holds time configuration as a MongoDB document in the "setting" collection, which
 * UserAccountSetting also uses: a time zone, a clock value, two NTP server names and
 * daylight-saving parameters. It is a plain data holder with no validation or logic. Each getter
 * returns its field, each setter replaces it, and toString lists the fields as text.
 */
package com.elranex.eap.domain.globalsetting;

import com.elranex.eap.domain.globalsetting.bean.RecurringTime;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Shares the "setting" collection with UserAccountSetting, so documents of both shapes sit side by
 * side; both classes carry a key field, which starts null here and starts at "userAccount" there.
 */
@Document(collection = "setting")
public class TimeSetting {

    /**
     * Document key; Spring Data generates one on first save while it is null.
     */
    @Id
    private String id;

    private Integer timeZone;

    /**
     * The getter and setter hand this Date reference through unchanged, so a caller that changes
     * the returned Date also changes this object; start and end behave the same way.
     */
    private Date dateTime;

    /**
     * Boxed, so a document without this field reads back as null instead of 0.
     */
    private Long lastModifiedTime;

    private String ntpServerI;

    private String ntpServerII;

    private Boolean dayLightSavingEnable;

    private String mode;

    private Integer predefineCountry;

    private Integer timeOffsetRec;

    private Integer timeOffsetDate;

    /**
     * RecurringTime has no reference annotation here, so Spring Data stores recurringStart and
     * recurringEnd as nested objects inside this document.
     */
    private RecurringTime recurringStart;

    private RecurringTime recurringEnd;

    private Date start;

    private Date end;

    /**
     * Has no default in this class, unlike the key in UserAccountSetting.
     */
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(Integer timeZone) {
        this.timeZone = timeZone;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public Long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(Long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getNtpServerI() {
        return ntpServerI;
    }

    public void setNtpServerI(String ntpServerI) {
        this.ntpServerI = ntpServerI;
    }

    public String getNtpServerII() {
        return ntpServerII;
    }

    public void setNtpServerII(String ntpServerII) {
        this.ntpServerII = ntpServerII;
    }

    public Boolean getDayLightSavingEnable() {
        return dayLightSavingEnable;
    }

    public void setDayLightSavingEnable(Boolean dayLightSavingEnable) {
        this.dayLightSavingEnable = dayLightSavingEnable;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Integer getPredefineCountry() {
        return predefineCountry;
    }

    public void setPredefineCountry(Integer predefineCountry) {
        this.predefineCountry = predefineCountry;
    }

    public Integer getTimeOffsetRec() {
        return timeOffsetRec;
    }

    public void setTimeOffsetRec(Integer timeOffsetRec) {
        this.timeOffsetRec = timeOffsetRec;
    }

    public Integer getTimeOffsetDate() {
        return timeOffsetDate;
    }

    public void setTimeOffsetDate(Integer timeOffsetDate) {
        this.timeOffsetDate = timeOffsetDate;
    }

    public RecurringTime getRecurringStart() {
        return recurringStart;
    }

    public void setRecurringStart(RecurringTime recurringStart) {
        this.recurringStart = recurringStart;
    }

    public RecurringTime getRecurringEnd() {
        return recurringEnd;
    }

    public void setRecurringEnd(RecurringTime recurringEnd) {
        this.recurringEnd = recurringEnd;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    @Override
    public String toString() {
        // Covers every field but key; Dates and RecurringTime values print through their own
        // toString, and null fields print as "null".
        return "TimeSetting [id=" + id + ", timeZone=" + timeZone + ", dateTime=" + dateTime + ", lastModifiedTime="
                + lastModifiedTime + ", ntpServerI=" + ntpServerI + ", ntpServerII=" + ntpServerII
                + ", dayLightSavingEnable=" + dayLightSavingEnable + ", mode=" + mode + ", predefineCountry="
                + predefineCountry + ", timeOffsetRec=" + timeOffsetRec + ", timeOffsetDate=" + timeOffsetDate
                + ", recurringStart=" + recurringStart + ", recurringEnd=" + recurringEnd + ", start=" + start
                + ", end=" + end + "]";
    }

}
