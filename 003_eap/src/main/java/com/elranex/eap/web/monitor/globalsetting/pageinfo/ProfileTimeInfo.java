/*
 * Describes one time entry and refers to its profile by both profileId and profileName. It holds a
 * day type, an allDay flag and one flag per weekday. Start and end times are held twice: as
 * separate hour and minute numbers, and as text. Nothing here keeps the two forms in step, so code
 * that sets one form must set the other itself if both are read later.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

public class ProfileTimeInfo {

    /**
     * index and id are separate Integer properties, and both are null until set.
     */
    private Integer index;
    private Integer id;
    private Integer profileId;
    private String profileName;
    private String dayType;
    /**
     * This class does not link allDay to the time fields. The start and end values stay as stored
     * whatever allDay holds.
     */
    private Boolean allDay;
    /**
     * Each weekday has its own Boolean, so any subset of days can be stored, including none. Any
     * flag may also be null, and unboxing a null flag throws NullPointerException.
     */
    private Boolean dayMon;
    private Boolean dayTue;
    private Boolean dayWed;
    private Boolean dayThu;
    private Boolean dayFri;
    private Boolean daySat;
    private Boolean daySun;
    /**
     * Hours and minutes are separate Integer fields, and each is null when absent. No range check
     * is made, and nothing requires the end to come after the start.
     */
    private Integer startTimeH;
    private Integer startTimeM;
    private Integer endTimeH;
    private Integer endTimeM;
    /**
     * startTime and endTime are free text set apart from the hour and minute fields. For example,
     * setting startTimeH to 8 leaves startTime unchanged.
     */
    private String startTime;
    private String endTime;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getProfileId() {
        return profileId;
    }

    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getDayType() {
        return dayType;
    }

    public void setDayType(String dayType) {
        this.dayType = dayType;
    }

    public Boolean getAllDay() {
        return allDay;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public Boolean getDayMon() {
        return dayMon;
    }

    public void setDayMon(Boolean dayMon) {
        this.dayMon = dayMon;
    }

    public Boolean getDayTue() {
        return dayTue;
    }

    public void setDayTue(Boolean dayTue) {
        this.dayTue = dayTue;
    }

    public Boolean getDayWed() {
        return dayWed;
    }

    public void setDayWed(Boolean dayWed) {
        this.dayWed = dayWed;
    }

    public Boolean getDayThu() {
        return dayThu;
    }

    public void setDayThu(Boolean dayThu) {
        this.dayThu = dayThu;
    }

    public Boolean getDayFri() {
        return dayFri;
    }

    public void setDayFri(Boolean dayFri) {
        this.dayFri = dayFri;
    }

    public Boolean getDaySat() {
        return daySat;
    }

    public void setDaySat(Boolean daySat) {
        this.daySat = daySat;
    }

    public Boolean getDaySun() {
        return daySun;
    }

    public void setDaySun(Boolean daySun) {
        this.daySun = daySun;
    }

    public Integer getStartTimeH() {
        return startTimeH;
    }

    public void setStartTimeH(Integer startTimeH) {
        this.startTimeH = startTimeH;
    }

    public Integer getStartTimeM() {
        return startTimeM;
    }

    public void setStartTimeM(Integer startTimeM) {
        this.startTimeM = startTimeM;
    }

    public Integer getEndTimeH() {
        return endTimeH;
    }

    public void setEndTimeH(Integer endTimeH) {
        this.endTimeH = endTimeH;
    }

    public Integer getEndTimeM() {
        return endTimeM;
    }

    public void setEndTimeM(Integer endTimeM) {
        this.endTimeM = endTimeM;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
