/*
 * Carries a flat settings record that Jackson reads from and writes to JSON: mail fields, timing
 * fields, a remote server address and port, and several flags. Each known key binds to a boxed
 * field through matching @JsonProperty names on the field and on its getter and setter. Any other
 * key goes through setAdditionalProperty into a map and comes back out as a top-level key through
 * getAdditionalProperties. Null fields are left out on output, and equality, hashing and the
 * string form are computed by reflection over all instance fields, the extra-properties map
 * included.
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
 * * 示例：
 * * {
 *     "mailEnable": true,
 *     "mailFrom": "",
 *     "mailTo": "",
 *     "smtpServerIp": "",
 *     "mailAuth": true,
 *     "mailUsername": "",
 *     "mailPassword": "",
 *     "timeMode": 0,
 *     "fixationTimeHour": 0,
 *     "fixationTimeMin": 0,
 *     "periodTimeHour": 0,
 *     "logClientDetailAMF": true,
 *     "logServerEnable": true,
 *     "logServerIp": "",
 *     "logServerPort": 0,
 *     "logClientDetailLS": true,
 *     "nvramEnable": true
 * * }
 *
 */
@JsonPropertyOrder({
        "mailEnable",
        "mailFrom",
        "mailTo",
        "smtpServerIp",
        "mailAuth",
        "mailUsername",
        "mailPassword",
        "timeMode",
        "fixationTimeHour",
        "fixationTimeMin",
        "periodTimeHour",
        "everyDayTime",
        "logServerEnable",
        "logServerIp",
        "logServerPort",
        "nvramEnable"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LogConfig {

    // Every field is a wrapper type, so a key missing from the input stays null and, under
    // NON_NULL, is also missing from the output instead of being written as false or 0.
    @JsonProperty("mailEnable")
    private Boolean mailEnable;

    @JsonProperty("mailFrom")
    private String mailFrom;

    @JsonProperty("mailTo")
    private String mailTo;

    @JsonProperty("smtpServerIp")
    private String smtpServerIp;

    @JsonProperty("mailAuth")
    private Boolean mailAuth;

    @JsonProperty("mailUsername")
    private String mailUsername;

    @JsonProperty("mailPassword")
    private String mailPassword;

    // The sample above shows 0 for the integer timing fields; nothing in this class checks their
    // range, so any Integer, negative included, is kept as read.
    @JsonProperty("timeMode")
    private Integer timeMode;

    @JsonProperty("fixationTimeHour")
    private Integer fixationTimeHour;

    @JsonProperty("fixationTimeMin")
    private Integer fixationTimeMin;

    @JsonProperty("periodTimeHour")
    private Integer periodTimeHour;

    // Unlike the numeric hour and minute fields this one is a free-form String; it is listed in
    // the property order, so when present it is written right after periodTimeHour.
    @JsonProperty("everyDayTime")
    private String everyDayTime;

    // Not named in @JsonPropertyOrder, so when non-null it is written after all the listed keys
    // rather than in declaration order; the same holds for logClientDetailLS.
    @JsonProperty("logClientDetailAMF")
    private Boolean logClientDetailAMF;

    @JsonProperty("logServerEnable")
    private Boolean logServerEnable;

    @JsonProperty("logServerIp")
    private String logServerIp;

    // A numeric JSON value binds directly, while a non-numeric string such as "abc" makes the read
    // fail rather than leaving the field null.
    @JsonProperty("logServerPort")
    private Integer logServerPort;

    @JsonProperty("logClientDetailLS")
    private Boolean logClientDetailLS;

    @JsonProperty("nvramEnable")
    private Boolean nvramEnable;

    // Catches keys that match no declared property; @JsonIgnore keeps the map itself from being
    // written as one nested key, and it is created here so setAdditionalProperty never meets a
    // null map.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("mailEnable")
    public Boolean getMailEnable() {
        return mailEnable;
    }

    @JsonProperty("mailEnable")
    public void setMailEnable(Boolean mailEnable) {
        this.mailEnable = mailEnable;
    }

    @JsonProperty("mailFrom")
    public String getMailFrom() {
        return mailFrom;
    }

    @JsonProperty("mailFrom")
    public void setMailFrom(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    @JsonProperty("mailTo")
    public String getMailTo() {
        return mailTo;
    }

    @JsonProperty("mailTo")
    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    @JsonProperty("smtpServerIp")
    public String getSmtpServerIp() {
        return smtpServerIp;
    }

    @JsonProperty("smtpServerIp")
    public void setSmtpServerIp(String smtpServerIp) {
        this.smtpServerIp = smtpServerIp;
    }

    @JsonProperty("mailAuth")
    public Boolean getMailAuth() {
        return mailAuth;
    }

    @JsonProperty("mailAuth")
    public void setMailAuth(Boolean mailAuth) {
        this.mailAuth = mailAuth;
    }

    @JsonProperty("mailUsername")
    public String getMailUsername() {
        return mailUsername;
    }

    @JsonProperty("mailUsername")
    public void setMailUsername(String mailUsername) {
        this.mailUsername = mailUsername;
    }

    @JsonProperty("mailPassword")
    public String getMailPassword() {
        return mailPassword;
    }

    @JsonProperty("mailPassword")
    public void setMailPassword(String mailPassword) {
        this.mailPassword = mailPassword;
    }

    @JsonProperty("timeMode")
    public Integer getTimeMode() {
        return timeMode;
    }

    @JsonProperty("timeMode")
    public void setTimeMode(Integer timeMode) {
        this.timeMode = timeMode;
    }

    @JsonProperty("fixationTimeHour")
    public Integer getFixationTimeHour() {
        return fixationTimeHour;
    }

    @JsonProperty("fixationTimeHour")
    public void setFixationTimeHour(Integer fixationTimeHour) {
        this.fixationTimeHour = fixationTimeHour;
    }

    @JsonProperty("fixationTimeMin")
    public Integer getFixationTimeMin() {
        return fixationTimeMin;
    }

    @JsonProperty("fixationTimeMin")
    public void setFixationTimeMin(Integer fixationTimeMin) {
        this.fixationTimeMin = fixationTimeMin;
    }

    @JsonProperty("periodTimeHour")
    public Integer getPeriodTimeHour() {
        return periodTimeHour;
    }

    @JsonProperty("periodTimeHour")
    public void setPeriodTimeHour(Integer periodTimeHour) {
        this.periodTimeHour = periodTimeHour;
    }

    @JsonProperty("everyDayTime")
    public String getEveryDayTime() {
        return everyDayTime;
    }

    @JsonProperty("everyDayTime")
    public void setEveryDayTime(String everyDayTime) {
        this.everyDayTime = everyDayTime;
    }

    @JsonProperty("logClientDetailAMF")
    public Boolean getLogClientDetailAMF() {
        return logClientDetailAMF;
    }

    @JsonProperty("logClientDetailAMF")
    public void setLogClientDetailAMF(Boolean logClientDetailAMF) {
        this.logClientDetailAMF = logClientDetailAMF;
    }

    @JsonProperty("logServerEnable")
    public Boolean getLogServerEnable() {
        return logServerEnable;
    }

    @JsonProperty("logServerEnable")
    public void setLogServerEnable(Boolean logServerEnable) {
        this.logServerEnable = logServerEnable;
    }

    @JsonProperty("logServerIp")
    public String getLogServerIp() {
        return logServerIp;
    }

    @JsonProperty("logServerIp")
    public void setLogServerIp(String logServerIp) {
        this.logServerIp = logServerIp;
    }

    @JsonProperty("logServerPort")
    public Integer getLogServerPort() {
        return logServerPort;
    }

    @JsonProperty("logServerPort")
    public void setLogServerPort(Integer logServerPort) {
        // Stores the value as given with no range check, so 0, negative numbers or values above
        // 65535 all pass through.
        this.logServerPort = logServerPort;
    }

    @JsonProperty("logClientDetailLS")
    public Boolean getLogClientDetailLS() {
        return logClientDetailLS;
    }

    @JsonProperty("logClientDetailLS")
    public void setLogClientDetailLS(Boolean logClientDetailLS) {
        this.logClientDetailLS = logClientDetailLS;
    }

    @JsonProperty("nvramEnable")
    public Boolean getNvramEnable() {
        return nvramEnable;
    }

    @JsonProperty("nvramEnable")
    public void setNvramEnable(Boolean nvramEnable) {
        this.nvramEnable = nvramEnable;
    }

    @Override
    public String toString() {
        // Builds the text from every non-static instance field by reflection, so a newly added
        // field shows up without changing this method.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Reflects over the same fields as equals, which keeps equal objects hashing alike; since
        // every field is mutable, changing one after the object is placed in a HashSet or used as
        // a HashMap key leaves it under its old hash.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Compares field by field, additionalProperties included, so two configs with identical
        // known settings but different unknown keys are not equal; a null argument gives false.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Hands out the live map, not a copy; an entry a caller adds here is written as a
        // top-level JSON key on the next serialization.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Jackson calls this once per unrecognized key while reading; a repeated key overwrites
        // the earlier value, so two "foo" entries leave only the last one.
        this.additionalProperties.put(name, value);
    }

}
