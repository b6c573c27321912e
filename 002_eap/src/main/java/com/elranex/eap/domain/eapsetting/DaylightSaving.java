/*
 * Carries a daylight-saving configuration as a Jackson bean of 25 nullable Integer or Boolean
 * fields plus a catch-all map. When JSON is read, each listed key binds to its own field, and any
 * other key goes through setAdditionalProperty into additionalProperties. When JSON is written,
 * the listed keys come out in the declared order with nulls skipped, and the map entries follow as
 * extra top-level keys, so unknown keys survive a read-write round trip. Equality, hashing and the
 * string form are all computed by reflection over every field, the map included.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A field that was never set, or was set to null, produces no key. For example, an object with
 * only dstEnable=true and dstMode=1 serializes to just those two keys.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "dstEnable",
        "dstMode",
        "modeCountry",
        "recurringTimeOffset",
        "startMonth",
        "startCount",
        "startWeekday",
        "startHour",
        "startMin",
        "endMonth",
        "endCount",
        "endWeekday",
        "endHour",
        "endMin",
        "dateTimeOffset",
        "startDateYear",
        "startDateMonth",
        "startDateDay",
        "startDateHour",
        "startDateMin",
        "endDateYear",
        "endDateMonth",
        "endDateDay",
        "endDateHour",
        "endDateMin"
})
public class DaylightSaving {

    // Boolean wrapper rather than boolean, so an absent key stays null instead of being written
    // back as false.
    @JsonProperty("dstEnable")
    private Boolean dstEnable;
    // Stored as given. Nothing in this class checks it against which of the start/end or
    // startDate/endDate fields are filled, so any mix can be set and serialized.
    @JsonProperty("dstMode")
    private Integer dstMode;
    @JsonProperty("modeCountry")
    private Integer modeCountry;
    // Placed just before the startMonth to endMin group in the output, while dateTimeOffset heads
    // the startDate to endDate group.
    @JsonProperty("recurringTimeOffset")
    private Integer recurringTimeOffset;
    // None of these Integer fields has a range check: values such as 0, negatives or 99 are kept
    // and written unchanged.
    @JsonProperty("startMonth")
    private Integer startMonth;
    @JsonProperty("startCount")
    private Integer startCount;
    @JsonProperty("startWeekday")
    private Integer startWeekday;
    @JsonProperty("startHour")
    private Integer startHour;
    @JsonProperty("startMin")
    private Integer startMin;
    // The end fields mirror the start fields one for one, and nothing here checks that the end
    // comes after the start.
    @JsonProperty("endMonth")
    private Integer endMonth;
    @JsonProperty("endCount")
    private Integer endCount;
    @JsonProperty("endWeekday")
    private Integer endWeekday;
    @JsonProperty("endHour")
    private Integer endHour;
    @JsonProperty("endMin")
    private Integer endMin;
    // Independent of recurringTimeOffset; setting one never touches the other.
    @JsonProperty("dateTimeOffset")
    private Integer dateTimeOffset;
    // Each date part is a separate Integer and no date object is built, so an impossible
    // combination such as month 2, day 31 passes through as is.
    @JsonProperty("startDateYear")
    private Integer startDateYear;
    @JsonProperty("startDateMonth")
    private Integer startDateMonth;
    @JsonProperty("startDateDay")
    private Integer startDateDay;
    @JsonProperty("startDateHour")
    private Integer startDateHour;
    @JsonProperty("startDateMin")
    private Integer startDateMin;
    // The endDate parts are likewise never compared with the startDate parts.
    @JsonProperty("endDateYear")
    private Integer endDateYear;
    @JsonProperty("endDateMonth")
    private Integer endDateMonth;
    @JsonProperty("endDateDay")
    private Integer endDateDay;
    @JsonProperty("endDateHour")
    private Integer endDateHour;
    // Last of the declared keys in the output; map entries, if any, come after it.
    @JsonProperty("endDateMin")
    private Integer endDateMin;
    // JsonIgnore keeps the map from appearing as a key named additionalProperties, so its contents
    // reach JSON only through the any-getter. No method replaces the map, so it is never null.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     *
     * @return
     *     The dstEnable
     */
    @JsonProperty("dstEnable")
    public Boolean getDstEnable() {
        // May return null when the key was missing, and unboxing that into a boolean throws
        // NullPointerException.
        return dstEnable;
    }

    /**
     *
     * @param dstEnable
     *     The dstEnable
     */
    @JsonProperty("dstEnable")
    public void setDstEnable(Boolean dstEnable) {
        // Setting false keeps the key in the output as false; only null removes it.
        this.dstEnable = dstEnable;
    }

    /**
     *
     * @return
     *     The dstMode
     */
    @JsonProperty("dstMode")
    public Integer getDstMode() {
        return dstMode;
    }

    /**
     *
     * @param dstMode
     *     The dstMode
     */
    @JsonProperty("dstMode")
    public void setDstMode(Integer dstMode) {
        this.dstMode = dstMode;
    }

    /**
     *
     * @return
     *     The modeCountry
     */
    @JsonProperty("modeCountry")
    public Integer getModeCountry() {
        return modeCountry;
    }

    /**
     *
     * @param modeCountry
     *     The modeCountry
     */
    @JsonProperty("modeCountry")
    public void setModeCountry(Integer modeCountry) {
        // Any Integer is accepted, since the class keeps no list of allowed values.
        this.modeCountry = modeCountry;
    }

    /**
     *
     * @return
     *     The recurringTimeOffset
     */
    @JsonProperty("recurringTimeOffset")
    public Integer getRecurringTimeOffset() {
        // Returns the stored wrapper, or null if the key never arrived; no default offset is
        // applied.
        return recurringTimeOffset;
    }

    /**
     *
     * @param recurringTimeOffset
     *     The recurringTimeOffset
     */
    @JsonProperty("recurringTimeOffset")
    public void setRecurringTimeOffset(Integer recurringTimeOffset) {
        this.recurringTimeOffset = recurringTimeOffset;
    }

    /**
     *
     * @return
     *     The startMonth
     */
    @JsonProperty("startMonth")
    public Integer getStartMonth() {
        return startMonth;
    }

    /**
     *
     * @param startMonth
     *     The startMonth
     */
    @JsonProperty("startMonth")
    public void setStartMonth(Integer startMonth) {
        this.startMonth = startMonth;
    }

    /**
     *
     * @return
     *     The startCount
     */
    @JsonProperty("startCount")
    public Integer getStartCount() {
        return startCount;
    }

    /**
     *
     * @param startCount
     *     The startCount
     */
    @JsonProperty("startCount")
    public void setStartCount(Integer startCount) {
        this.startCount = startCount;
    }

    /**
     *
     * @return
     *     The startWeekday
     */
    @JsonProperty("startWeekday")
    public Integer getStartWeekday() {
        return startWeekday;
    }

    /**
     *
     * @param startWeekday
     *     The startWeekday
     */
    @JsonProperty("startWeekday")
    public void setStartWeekday(Integer startWeekday) {
        this.startWeekday = startWeekday;
    }

    /**
     *
     * @return
     *     The startHour
     */
    @JsonProperty("startHour")
    public Integer getStartHour() {
        return startHour;
    }

    /**
     *
     * @param startHour
     *     The startHour
     */
    @JsonProperty("startHour")
    public void setStartHour(Integer startHour) {
        this.startHour = startHour;
    }

    /**
     *
     * @return
     *     The startMin
     */
    @JsonProperty("startMin")
    public Integer getStartMin() {
        return startMin;
    }

    /**
     *
     * @param startMin
     *     The startMin
     */
    @JsonProperty("startMin")
    public void setStartMin(Integer startMin) {
        this.startMin = startMin;
    }

    /**
     *
     * @return
     *     The endMonth
     */
    @JsonProperty("endMonth")
    public Integer getEndMonth() {
        return endMonth;
    }

    /**
     *
     * @param endMonth
     *     The endMonth
     */
    @JsonProperty("endMonth")
    public void setEndMonth(Integer endMonth) {
        this.endMonth = endMonth;
    }

    /**
     *
     * @return
     *     The endCount
     */
    @JsonProperty("endCount")
    public Integer getEndCount() {
        return endCount;
    }

    /**
     *
     * @param endCount
     *     The endCount
     */
    @JsonProperty("endCount")
    public void setEndCount(Integer endCount) {
        this.endCount = endCount;
    }

    /**
     *
     * @return
     *     The endWeekday
     */
    @JsonProperty("endWeekday")
    public Integer getEndWeekday() {
        return endWeekday;
    }

    /**
     *
     * @param endWeekday
     *     The endWeekday
     */
    @JsonProperty("endWeekday")
    public void setEndWeekday(Integer endWeekday) {
        this.endWeekday = endWeekday;
    }

    /**
     *
     * @return
     *     The endHour
     */
    @JsonProperty("endHour")
    public Integer getEndHour() {
        return endHour;
    }

    /**
     *
     * @param endHour
     *     The endHour
     */
    @JsonProperty("endHour")
    public void setEndHour(Integer endHour) {
        this.endHour = endHour;
    }

    /**
     *
     * @return
     *     The endMin
     */
    @JsonProperty("endMin")
    public Integer getEndMin() {
        return endMin;
    }

    /**
     *
     * @param endMin
     *     The endMin
     */
    @JsonProperty("endMin")
    public void setEndMin(Integer endMin) {
        this.endMin = endMin;
    }

    /**
     *
     * @return
     *     The dateTimeOffset
     */
    @JsonProperty("dateTimeOffset")
    public Integer getDateTimeOffset() {
        return dateTimeOffset;
    }

    /**
     *
     * @param dateTimeOffset
     *     The dateTimeOffset
     */
    @JsonProperty("dateTimeOffset")
    public void setDateTimeOffset(Integer dateTimeOffset) {
        // Stored without conversion, and this class does no arithmetic with either offset.
        this.dateTimeOffset = dateTimeOffset;
    }

    /**
     *
     * @return
     *     The startDateYear
     */
    @JsonProperty("startDateYear")
    public Integer getStartDateYear() {
        return startDateYear;
    }

    /**
     *
     * @param startDateYear
     *     The startDateYear
     */
    @JsonProperty("startDateYear")
    public void setStartDateYear(Integer startDateYear) {
        this.startDateYear = startDateYear;
    }

    /**
     *
     * @return
     *     The startDateMonth
     */
    @JsonProperty("startDateMonth")
    public Integer getStartDateMonth() {
        return startDateMonth;
    }

    /**
     *
     * @param startDateMonth
     *     The startDateMonth
     */
    @JsonProperty("startDateMonth")
    public void setStartDateMonth(Integer startDateMonth) {
        this.startDateMonth = startDateMonth;
    }

    /**
     *
     * @return
     *     The startDateDay
     */
    @JsonProperty("startDateDay")
    public Integer getStartDateDay() {
        return startDateDay;
    }

    /**
     *
     * @param startDateDay
     *     The startDateDay
     */
    @JsonProperty("startDateDay")
    public void setStartDateDay(Integer startDateDay) {
        this.startDateDay = startDateDay;
    }

    /**
     *
     * @return
     *     The startDateHour
     */
    @JsonProperty("startDateHour")
    public Integer getStartDateHour() {
        return startDateHour;
    }

    /**
     *
     * @param startDateHour
     *     The startDateHour
     */
    @JsonProperty("startDateHour")
    public void setStartDateHour(Integer startDateHour) {
        this.startDateHour = startDateHour;
    }

    /**
     *
     * @return
     *     The startDateMin
     */
    @JsonProperty("startDateMin")
    public Integer getStartDateMin() {
        return startDateMin;
    }

    /**
     *
     * @param startDateMin
     *     The startDateMin
     */
    @JsonProperty("startDateMin")
    public void setStartDateMin(Integer startDateMin) {
        this.startDateMin = startDateMin;
    }

    /**
     *
     * @return
     *     The endDateYear
     */
    @JsonProperty("endDateYear")
    public Integer getEndDateYear() {
        return endDateYear;
    }

    /**
     *
     * @param endDateYear
     *     The endDateYear
     */
    @JsonProperty("endDateYear")
    public void setEndDateYear(Integer endDateYear) {
        this.endDateYear = endDateYear;
    }

    /**
     *
     * @return
     *     The endDateMonth
     */
    @JsonProperty("endDateMonth")
    public Integer getEndDateMonth() {
        return endDateMonth;
    }

    /**
     *
     * @param endDateMonth
     *     The endDateMonth
     */
    @JsonProperty("endDateMonth")
    public void setEndDateMonth(Integer endDateMonth) {
        this.endDateMonth = endDateMonth;
    }

    /**
     *
     * @return
     *     The endDateDay
     */
    @JsonProperty("endDateDay")
    public Integer getEndDateDay() {
        return endDateDay;
    }

    /**
     *
     * @param endDateDay
     *     The endDateDay
     */
    @JsonProperty("endDateDay")
    public void setEndDateDay(Integer endDateDay) {
        this.endDateDay = endDateDay;
    }

    /**
     *
     * @return
     *     The endDateHour
     */
    @JsonProperty("endDateHour")
    public Integer getEndDateHour() {
        return endDateHour;
    }

    /**
     *
     * @param endDateHour
     *     The endDateHour
     */
    @JsonProperty("endDateHour")
    public void setEndDateHour(Integer endDateHour) {
        this.endDateHour = endDateHour;
    }

    /**
     *
     * @return
     *     The endDateMin
     */
    @JsonProperty("endDateMin")
    public Integer getEndDateMin() {
        return endDateMin;
    }

    /**
     *
     * @param endDateMin
     *     The endDateMin
     */
    @JsonProperty("endDateMin")
    public void setEndDateMin(Integer endDateMin) {
        this.endDateMin = endDateMin;
    }

    @Override
    public String toString() {
        // Lists every non-static field with its value, additionalProperties included, so unknown
        // keys that arrived show up here too.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Derived from all fields, so the value changes after any setter or setAdditionalProperty
        // call. An instance changed while it is held as a HashMap key or HashSet element can then
        // no longer be found.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // True only when other has a compatible class and all 25 fields and the map compare equal,
        // with a null field matching only a null field. Two objects parsed from JSON that differ
        // only in an unknown key are therefore not equal.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy, so callers can add or remove entries. Jackson writes
        // each entry as a top-level key after the declared properties.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Jackson calls this for each JSON key that matches no declared property. A repeated key
        // overwrites the earlier value: foo:1 followed by foo:2 leaves foo=2.
        this.additionalProperties.put(name, value);
    }

}
