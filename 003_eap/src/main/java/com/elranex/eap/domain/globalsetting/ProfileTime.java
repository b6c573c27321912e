/*
 * Stores one time range of a schedule profile as a mutable MongoDB document, linked to its profile
 * through profileId and to its site through site. The day flags and the hour and minute fields are
 * plain values, and the class checks no range and no consistency between them. Equality and
 * hashing cover the same fields, so instances can be compared or kept in hash-based collections as
 * long as they are not changed while stored there.
 */
package com.elranex.eap.domain.globalsetting;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One time range of a schedule profile: the days it applies to and its start and end time.
 * Stored in the "profileTime" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "profileTime")
public class ProfileTime {
    private String nameForOld;
    private String site;
    private Integer profileId;
    private Boolean allDay;
    private String dayType;
    /**
     * Each weekday has its own Boolean, which is null rather than false when absent; equals treats
     * two nulls as equal but null and false as different.
     */
    private Boolean dayFri;
    private Boolean dayMon;
    private Boolean daySat;
    private Boolean daySun;
    private Boolean dayThu;
    private Boolean dayTue;
    private Boolean dayWed;
    /**
     * The times are primitive ints, so missing values load as 0, reading as 00:00; nothing checks
     * that the hour is 0 to 23 or the minute 0 to 59.
     */
    private int startTimeH;
    private int startTimeM;
    private int endTimeH;
    private int endTimeM;
    @Id
    private Integer id;

    /**
     * Two times are equal when every stored field, the id included, is equal; nameForOld, which
     * only carries a name into the message sent to the APs, is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass() is used rather than instanceof, so an instance of a subclass is never equal
        // to a ProfileTime, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProfileTime that = (ProfileTime) o;
        // The int times are compared with == first, a cheap check, and the other fields through
        // Objects.equals, which is null-safe; because id is compared, an unsaved copy with a null
        // id never equals its saved form even when every day and time matches.
        return startTimeH == that.startTimeH && startTimeM == that.startTimeM
                && endTimeH == that.endTimeH && endTimeM == that.endTimeM
                && Objects.equals(id, that.id) && Objects.equals(site, that.site)
                && Objects.equals(profileId, that.profileId) && Objects.equals(allDay, that.allDay)
                && Objects.equals(dayType, that.dayType) && Objects.equals(dayMon, that.dayMon)
                && Objects.equals(dayTue, that.dayTue) && Objects.equals(dayWed, that.dayWed)
                && Objects.equals(dayThu, that.dayThu) && Objects.equals(dayFri, that.dayFri)
                && Objects.equals(daySat, that.daySat) && Objects.equals(daySun, that.daySun);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal instances hash alike; changing any
        // of them, id included, while the object is a HashSet member or HashMap key makes it
        // unfindable there.
        return Objects.hash(id, site, profileId, allDay, dayType, dayMon, dayTue, dayWed, dayThu,
                dayFri, daySat, daySun, startTimeH, startTimeM, endTimeH, endTimeM);
    }

    public String getNameForOld() {
        return nameForOld;
    }

    public void setNameForOld(String nameForOld) {
        this.nameForOld = nameForOld;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public Integer getProfileId() {
        return profileId;
    }

    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
    }

    public Boolean getAllDay() {
        return allDay;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public String getDayType() {
        return dayType;
    }

    public void setDayType(String dayType) {
        this.dayType = dayType;
    }

    public Boolean getDayFri() {
        return dayFri;
    }

    public void setDayFri(Boolean dayFri) {
        this.dayFri = dayFri;
    }

    public Boolean getDayMon() {
        return dayMon;
    }

    public void setDayMon(Boolean dayMon) {
        this.dayMon = dayMon;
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

    public Boolean getDayThu() {
        return dayThu;
    }

    public void setDayThu(Boolean dayThu) {
        this.dayThu = dayThu;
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

    public int getStartTimeH() {
        return startTimeH;
    }

    public void setStartTimeH(int startTimeH) {
        this.startTimeH = startTimeH;
    }

    public int getStartTimeM() {
        return startTimeM;
    }

    public void setStartTimeM(int startTimeM) {
        this.startTimeM = startTimeM;
    }

    public int getEndTimeH() {
        return endTimeH;
    }

    public void setEndTimeH(int endTimeH) {
        this.endTimeH = endTimeH;
    }

    public int getEndTimeM() {
        return endTimeM;
    }

    public void setEndTimeM(int endTimeM) {
        this.endTimeM = endTimeM;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
