/*
 * Holds one scheduler rule as JSON data. Jackson binds each named key to a private field through
 * the annotated getters and setters, and writes the keys in the order that @JsonPropertyOrder
 * lists. The fields form two parallel groups: profile, day option, per-day values, all-time flag
 * and start and end hour and minute, plus the same group again under an "old" prefix. Any key that
 * matches no declared property is kept in a side map and written back out, so it survives a
 * read-then-write round trip. String form, hashing and equality are all computed by reflection
 * over the fields.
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
 * Null fields are skipped when writing. Every field is a boxed Integer or a String, so any field
 * that was never set is left out of the output rather than written as null. A key absent on input
 * stays null here, which is distinct from an explicit 0.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "operation",
    "ruleId",
    "profileId",
    "profileName",
    "dayOpt",
    "dayMon",
    "dayTue",
    "dayWed",
    "dayThu",
    "dayFri",
    "daySat",
    "daySun",
    "allTime",
    "startHour",
    "startMin",
    "endHour",
    "endMin",
    "oldProfileName",
    "oldDayOpt",
    "oldDayMon",
    "oldDayTue",
    "oldDayWed",
    "oldDayThu",
    "oldDayFri",
    "oldDaySat",
    "oldDaySun",
    "oldAllTime",
    "oldStartHour",
    "oldStartMin",
    "oldEndHour",
    "oldEndMin",
})
public class SchedulerRule extends CommonCloneable {

    // Each @JsonProperty name matches its field name exactly, so renaming a field without changing
    // the annotation leaves the JSON key unchanged.
    @JsonProperty("operation")
    private Integer operation;
    @JsonProperty("ruleId")
    private Integer ruleId;
    @JsonProperty("profileId")
    private Integer profileId;
    @JsonProperty("profileName")
    private String profileName;
    // dayOpt is a String while the per-day fields below are Integers. Jackson will not coerce
    // between these types freely, so callers must send the matching JSON type for each key.
    @JsonProperty("dayOpt")
    private String dayOpt;
    // There is one Integer per weekday, Monday through Sunday. The setters do no range or
    // consistency checks, so any Integer, including negative ones, is stored as given.
    @JsonProperty("dayMon")
    private Integer dayMon;
    @JsonProperty("dayTue")
    private Integer dayTue;
    @JsonProperty("dayWed")
    private Integer dayWed;
    @JsonProperty("dayThu")
    private Integer dayThu;
    @JsonProperty("dayFri")
    private Integer dayFri;
    @JsonProperty("daySat")
    private Integer daySat;
    @JsonProperty("daySun")
    private Integer daySun;
    @JsonProperty("allTime")
    private Integer allTime;
    // The start and end hour and minute are stored as four separate Integers. Nothing here checks
    // that the start comes before the end or that values fall in clock ranges, for example 25 or
    // -1. That must be enforced by whatever reads the rule.
    @JsonProperty("startHour")
    private Integer startHour;
    @JsonProperty("startMin")
    private Integer startMin;
    @JsonProperty("endHour")
    private Integer endHour;
    @JsonProperty("endMin")
    private Integer endMin;
    // The "old"-prefixed fields repeat the first group one for one, except for operation, ruleId
    // and profileId. They are serialized after the first group, in the order that
    // @JsonPropertyOrder lists.
    @JsonProperty("oldProfileName")
    private String oldProfileName;
    @JsonProperty("oldDayOpt")
    private String oldDayOpt;
    @JsonProperty("oldDayMon")
    private Integer oldDayMon;
    @JsonProperty("oldDayTue")
    private Integer oldDayTue;
    @JsonProperty("oldDayWed")
    private Integer oldDayWed;
    @JsonProperty("oldDayThu")
    private Integer oldDayThu;
    @JsonProperty("oldDayFri")
    private Integer oldDayFri;
    @JsonProperty("oldDaySat")
    private Integer oldDaySat;
    @JsonProperty("oldDaySun")
    private Integer oldDaySun;
    @JsonProperty("oldAllTime")
    private Integer oldAllTime;
    @JsonProperty("oldStartHour")
    private Integer oldStartHour;
    @JsonProperty("oldStartMin")
    private Integer oldStartMin;
    @JsonProperty("oldEndHour")
    private Integer oldEndHour;
    @JsonProperty("oldEndMin")
    private Integer oldEndMin;
    // @JsonIgnore stops the map from being written as a nested "additionalProperties" object. Its
    // entries reach JSON only through the any-getter and any-setter below. Creating the map
    // eagerly lets setAdditionalProperty put into it without a null check. Because it is a
    // HashMap, the order in which extra keys are written is not fixed.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // The getters and setters carry the same @JsonProperty names as the fields, so Jackson binds
    // through these accessors. Each one reads or assigns the field directly, with no copying or
    // validation.
    @JsonProperty("operation")
    public Integer getOperation() {
        return operation;
    }

    @JsonProperty("operation")
    public void setOperation(Integer operation) {
        this.operation = operation;
    }

    @JsonProperty("ruleId")
    public Integer getRuleId() {
        return ruleId;
    }

    @JsonProperty("ruleId")
    public void setRuleId(Integer ruleId) {
        this.ruleId = ruleId;
    }

    @JsonProperty("profileId")
    public Integer getProfileId() {
        return profileId;
    }

    @JsonProperty("profileId")
    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
    }

    @JsonProperty("profileName")
    public String getProfileName() {
        return profileName;
    }

    @JsonProperty("profileName")
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    @JsonProperty("dayOpt")
    public String getDayOpt() {
        return dayOpt;
    }

    @JsonProperty("dayOpt")
    public void setDayOpt(String dayOpt) {
        this.dayOpt = dayOpt;
    }

    @JsonProperty("dayMon")
    public Integer getDayMon() {
        return dayMon;
    }

    @JsonProperty("dayMon")
    public void setDayMon(Integer dayMon) {
        this.dayMon = dayMon;
    }

    @JsonProperty("dayTue")
    public Integer getDayTue() {
        return dayTue;
    }

    @JsonProperty("dayTue")
    public void setDayTue(Integer dayTue) {
        this.dayTue = dayTue;
    }

    @JsonProperty("dayWed")
    public Integer getDayWed() {
        return dayWed;
    }

    @JsonProperty("dayWed")
    public void setDayWed(Integer dayWed) {
        this.dayWed = dayWed;
    }

    @JsonProperty("dayThu")
    public Integer getDayThu() {
        return dayThu;
    }

    @JsonProperty("dayThu")
    public void setDayThu(Integer dayThu) {
        this.dayThu = dayThu;
    }

    @JsonProperty("dayFri")
    public Integer getDayFri() {
        return dayFri;
    }

    @JsonProperty("dayFri")
    public void setDayFri(Integer dayFri) {
        this.dayFri = dayFri;
    }

    @JsonProperty("daySat")
    public Integer getDaySat() {
        return daySat;
    }

    @JsonProperty("daySat")
    public void setDaySat(Integer daySat) {
        this.daySat = daySat;
    }

    @JsonProperty("daySun")
    public Integer getDaySun() {
        return daySun;
    }

    @JsonProperty("daySun")
    public void setDaySun(Integer daySun) {
        this.daySun = daySun;
    }

    @JsonProperty("allTime")
    public Integer getAllTime() {
        return allTime;
    }

    @JsonProperty("allTime")
    public void setAllTime(Integer allTime) {
        this.allTime = allTime;
    }

    @JsonProperty("startHour")
    public Integer getStartHour() {
        return startHour;
    }

    @JsonProperty("startHour")
    public void setStartHour(Integer startHour) {
        this.startHour = startHour;
    }

    @JsonProperty("startMin")
    public Integer getStartMin() {
        return startMin;
    }

    @JsonProperty("startMin")
    public void setStartMin(Integer startMin) {
        this.startMin = startMin;
    }

    @JsonProperty("endHour")
    public Integer getEndHour() {
        return endHour;
    }

    @JsonProperty("endHour")
    public void setEndHour(Integer endHour) {
        this.endHour = endHour;
    }

    @JsonProperty("endMin")
    public Integer getEndMin() {
        return endMin;
    }

    @JsonProperty("endMin")
    public void setEndMin(Integer endMin) {
        this.endMin = endMin;
    }

    @JsonProperty("oldProfileName")
    public String getOldProfileName() {
        return oldProfileName;
    }

    @JsonProperty("oldProfileName")
    public void setOldProfileName(String oldProfileName) {
        this.oldProfileName = oldProfileName;
    }

    @JsonProperty("oldDayOpt")
    public String getOldDayOpt() {
        return oldDayOpt;
    }

    @JsonProperty("oldDayOpt")
    public void setOldDayOpt(String oldDayOpt) {
        this.oldDayOpt = oldDayOpt;
    }

    @JsonProperty("oldDayMon")
    public Integer getOldDayMon() {
        return oldDayMon;
    }

    @JsonProperty("oldDayMon")
    public void setOldDayMon(Integer oldDayMon) {
        this.oldDayMon = oldDayMon;
    }

    @JsonProperty("oldDayTue")
    public Integer getOldDayTue() {
        return oldDayTue;
    }

    @JsonProperty("oldDayTue")
    public void setOldDayTue(Integer oldDayTue) {
        this.oldDayTue = oldDayTue;
    }

    @JsonProperty("oldDayWed")
    public Integer getOldDayWed() {
        return oldDayWed;
    }

    @JsonProperty("oldDayWed")
    public void setOldDayWed(Integer oldDayWed) {
        this.oldDayWed = oldDayWed;
    }

    @JsonProperty("oldDayThu")
    public Integer getOldDayThu() {
        return oldDayThu;
    }

    @JsonProperty("oldDayThu")
    public void setOldDayThu(Integer oldDayThu) {
        this.oldDayThu = oldDayThu;
    }

    @JsonProperty("oldDayFri")
    public Integer getOldDayFri() {
        return oldDayFri;
    }

    @JsonProperty("oldDayFri")
    public void setOldDayFri(Integer oldDayFri) {
        this.oldDayFri = oldDayFri;
    }

    @JsonProperty("oldDaySat")
    public Integer getOldDaySat() {
        return oldDaySat;
    }

    @JsonProperty("oldDaySat")
    public void setOldDaySat(Integer oldDaySat) {
        this.oldDaySat = oldDaySat;
    }

    @JsonProperty("oldDaySun")
    public Integer getOldDaySun() {
        return oldDaySun;
    }

    @JsonProperty("oldDaySun")
    public void setOldDaySun(Integer oldDaySun) {
        this.oldDaySun = oldDaySun;
    }

    @JsonProperty("oldAllTime")
    public Integer getOldAllTime() {
        return oldAllTime;
    }

    @JsonProperty("oldAllTime")
    public void setOldAllTime(Integer oldAllTime) {
        this.oldAllTime = oldAllTime;
    }

    @JsonProperty("oldStartHour")
    public Integer getOldStartHour() {
        return oldStartHour;
    }

    @JsonProperty("oldStartHour")
    public void setOldStartHour(Integer oldStartHour) {
        this.oldStartHour = oldStartHour;
    }

    @JsonProperty("oldStartMin")
    public Integer getOldStartMin() {
        return oldStartMin;
    }

    @JsonProperty("oldStartMin")
    public void setOldStartMin(Integer oldStartMin) {
        this.oldStartMin = oldStartMin;
    }

    @JsonProperty("oldEndHour")
    public Integer getOldEndHour() {
        return oldEndHour;
    }

    @JsonProperty("oldEndHour")
    public void setOldEndHour(Integer oldEndHour) {
        this.oldEndHour = oldEndHour;
    }

    @JsonProperty("oldEndMin")
    public Integer getOldEndMin() {
        return oldEndMin;
    }

    @JsonProperty("oldEndMin")
    public void setOldEndMin(Integer oldEndMin) {
        this.oldEndMin = oldEndMin;
    }

    // Uses reflection to print every non-transient field, including the additional-properties map,
    // so the output grows with the number of unknown keys captured.
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    // The hash is computed by reflection over the same fields that equals compares, which keeps
    // the two consistent. All fields are mutable, so changing a rule after placing it in a
    // hash-based collection makes it unfindable there.
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    // Compares field by field through reflection, including the additional-properties map. Two
    // rules with identical declared fields but different unknown keys are therefore not equal, and
    // a null argument gives false.
    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    // Returns the live map, not a copy. Jackson writes each entry as a top-level key beside the
    // declared properties, and any caller that mutates the returned map changes what is serialized
    // next.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this for each incoming key that matches no declared property. A repeated key
    // overwrites the earlier value through put, and a null value is stored as a null entry.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
