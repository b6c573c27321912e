/*
 * Binds a JSON object with a fixed set of numeric and boolean keys to typed fields and back again,
 * with Jackson doing the work through the annotated getters and setters. On reading, each declared
 * key goes to its setter, and any other key goes through setAdditionalProperty into a side map. On
 * writing, the getters supply the declared keys in the listed order, null values are dropped, and
 * the side map's entries are written back as top-level keys, so unknown keys survive a
 * read-then-write round trip. No value is validated or range-checked. equals, hashCode and
 * toString are all built by reflection over every field, the side map included.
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
 * NON_NULL drops any null field from the output instead of writing it as null. Every field is a
 * boxed type that starts as null, so an instance where only setRadioId(1) was called serializes to
 * {"radioId":1}, plus any extra properties.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "radioId",
    "beaconInterval",
    "dtimPeriod",
    "rtsThreshold",
    "fragThreshold",
    "airtimeFairness",
    "rate_54",
    "rate_48",
    "rate_36",
    "rate_24",
    "rate_18",
    "rate_12",
    "rate_11",
    "rate_9",
    "rate_6",
    "rate_5",
    "rate_2",
    "rate_1",
    "bRate_54",
    "bRate_48",
    "bRate_36",
    "bRate_24",
    "bRate_18",
    "bRate_12",
    "bRate_11",
    "bRate_9",
    "bRate_6",
    "bRate_5",
    "bRate_2",
    "bRate_1",
    "mcsIndex"
})
public class WirelessAdvConfig {

    // Like every field here, this is boxed so that a key that was never given (null) stays
    // distinct from 0. The setters store whatever they are passed, null included.
    @JsonProperty("radioId")
    private Integer radioId;
    @JsonProperty("beaconInterval")
    private Integer beaconInterval;
    @JsonProperty("dtimPeriod")
    private Integer dtimPeriod;
    @JsonProperty("rtsThreshold")
    private Integer rtsThreshold;
    @JsonProperty("fragThreshold")
    private Integer fragThreshold;
    // Has three states: null (absent, and left out of the output), true or false.
    @JsonProperty("airtimeFairness")
    private Boolean airtimeFairness;
    // The JSON keys use an underscore (rate_54) while the Java names do not. The mapping exists
    // only in these @JsonProperty annotations on the field, the getter and the setter, so renaming
    // a key means changing all three together to keep reading and writing consistent.
    @JsonProperty("rate_54")
    private Integer rate54;
    @JsonProperty("rate_48")
    private Integer rate48;
    @JsonProperty("rate_36")
    private Integer rate36;
    @JsonProperty("rate_24")
    private Integer rate24;
    @JsonProperty("rate_18")
    private Integer rate18;
    @JsonProperty("rate_12")
    private Integer rate12;
    @JsonProperty("rate_11")
    private Integer rate11;
    @JsonProperty("rate_9")
    private Integer rate9;
    @JsonProperty("rate_6")
    private Integer rate6;
    @JsonProperty("rate_5")
    private Integer rate5;
    @JsonProperty("rate_2")
    private Integer rate2;
    @JsonProperty("rate_1")
    private Integer rate1;
    // Without the explicit names, Jackson's default naming would turn getBRate54 into the key
    // "brate54". The annotations are what keep the "bRate_54" key on both read and write.
    @JsonProperty("bRate_54")
    private Integer bRate54;
    @JsonProperty("bRate_48")
    private Integer bRate48;
    @JsonProperty("bRate_36")
    private Integer bRate36;
    @JsonProperty("bRate_24")
    private Integer bRate24;
    @JsonProperty("bRate_18")
    private Integer bRate18;
    @JsonProperty("bRate_12")
    private Integer bRate12;
    @JsonProperty("bRate_11")
    private Integer bRate11;
    @JsonProperty("bRate_9")
    private Integer bRate9;
    @JsonProperty("bRate_6")
    private Integer bRate6;
    @JsonProperty("bRate_5")
    private Integer bRate5;
    @JsonProperty("bRate_2")
    private Integer bRate2;
    @JsonProperty("bRate_1")
    private Integer bRate1;
    @JsonProperty("mcsIndex")
    private Integer mcsIndex;
    // @JsonIgnore keeps the map itself from appearing as a key named additionalProperties. It
    // starts empty rather than null, so the any-getter always has a map to write and the
    // any-setter always has one to fill.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The radioId
     */
    @JsonProperty("radioId")
    public Integer getRadioId() {
        return radioId;
    }

    /**
     * 
     * @param radioId
     *     The radioId
     */
    @JsonProperty("radioId")
    public void setRadioId(Integer radioId) {
        this.radioId = radioId;
    }

    /**
     * 
     * @return
     *     The beaconInterval
     */
    @JsonProperty("beaconInterval")
    public Integer getBeaconInterval() {
        return beaconInterval;
    }

    /**
     * 
     * @param beaconInterval
     *     The beaconInterval
     */
    @JsonProperty("beaconInterval")
    public void setBeaconInterval(Integer beaconInterval) {
        this.beaconInterval = beaconInterval;
    }

    /**
     * 
     * @return
     *     The dtimPeriod
     */
    @JsonProperty("dtimPeriod")
    public Integer getDtimPeriod() {
        return dtimPeriod;
    }

    /**
     * 
     * @param dtimPeriod
     *     The dtimPeriod
     */
    @JsonProperty("dtimPeriod")
    public void setDtimPeriod(Integer dtimPeriod) {
        this.dtimPeriod = dtimPeriod;
    }

    /**
     * 
     * @return
     *     The rtsThreshold
     */
    @JsonProperty("rtsThreshold")
    public Integer getRtsThreshold() {
        return rtsThreshold;
    }

    /**
     * 
     * @param rtsThreshold
     *     The rtsThreshold
     */
    @JsonProperty("rtsThreshold")
    public void setRtsThreshold(Integer rtsThreshold) {
        this.rtsThreshold = rtsThreshold;
    }

    /**
     * 
     * @return
     *     The fragThreshold
     */
    @JsonProperty("fragThreshold")
    public Integer getFragThreshold() {
        return fragThreshold;
    }

    /**
     * 
     * @param fragThreshold
     *     The fragThreshold
     */
    @JsonProperty("fragThreshold")
    public void setFragThreshold(Integer fragThreshold) {
        this.fragThreshold = fragThreshold;
    }

    /**
     * 
     * @return
     *     The airtimeFairness
     */
    @JsonProperty("airtimeFairness")
    public Boolean getAirtimeFairness() {
        return airtimeFairness;
    }

    /**
     * 
     * @param airtimeFairness
     *     The airtimeFairness
     */
    @JsonProperty("airtimeFairness")
    public void setAirtimeFairness(Boolean airtimeFairness) {
        this.airtimeFairness = airtimeFairness;
    }

    /**
     * 
     * @return
     *     The rate54
     */
    @JsonProperty("rate_54")
    public Integer getRate54() {
        return rate54;
    }

    /**
     * 
     * @param rate54
     *     The rate_54
     */
    @JsonProperty("rate_54")
    public void setRate54(Integer rate54) {
        this.rate54 = rate54;
    }

    /**
     * 
     * @return
     *     The rate48
     */
    @JsonProperty("rate_48")
    public Integer getRate48() {
        return rate48;
    }

    /**
     * 
     * @param rate48
     *     The rate_48
     */
    @JsonProperty("rate_48")
    public void setRate48(Integer rate48) {
        this.rate48 = rate48;
    }

    /**
     * 
     * @return
     *     The rate36
     */
    @JsonProperty("rate_36")
    public Integer getRate36() {
        return rate36;
    }

    /**
     * 
     * @param rate36
     *     The rate_36
     */
    @JsonProperty("rate_36")
    public void setRate36(Integer rate36) {
        this.rate36 = rate36;
    }

    /**
     * 
     * @return
     *     The rate24
     */
    @JsonProperty("rate_24")
    public Integer getRate24() {
        return rate24;
    }

    /**
     * 
     * @param rate24
     *     The rate_24
     */
    @JsonProperty("rate_24")
    public void setRate24(Integer rate24) {
        this.rate24 = rate24;
    }

    /**
     * 
     * @return
     *     The rate18
     */
    @JsonProperty("rate_18")
    public Integer getRate18() {
        return rate18;
    }

    /**
     * 
     * @param rate18
     *     The rate_18
     */
    @JsonProperty("rate_18")
    public void setRate18(Integer rate18) {
        this.rate18 = rate18;
    }

    /**
     * 
     * @return
     *     The rate12
     */
    @JsonProperty("rate_12")
    public Integer getRate12() {
        return rate12;
    }

    /**
     * 
     * @param rate12
     *     The rate_12
     */
    @JsonProperty("rate_12")
    public void setRate12(Integer rate12) {
        this.rate12 = rate12;
    }

    /**
     * 
     * @return
     *     The rate11
     */
    @JsonProperty("rate_11")
    public Integer getRate11() {
        return rate11;
    }

    /**
     * 
     * @param rate11
     *     The rate_11
     */
    @JsonProperty("rate_11")
    public void setRate11(Integer rate11) {
        this.rate11 = rate11;
    }

    /**
     * 
     * @return
     *     The rate9
     */
    @JsonProperty("rate_9")
    public Integer getRate9() {
        return rate9;
    }

    /**
     * 
     * @param rate9
     *     The rate_9
     */
    @JsonProperty("rate_9")
    public void setRate9(Integer rate9) {
        this.rate9 = rate9;
    }

    /**
     * 
     * @return
     *     The rate6
     */
    @JsonProperty("rate_6")
    public Integer getRate6() {
        return rate6;
    }

    /**
     * 
     * @param rate6
     *     The rate_6
     */
    @JsonProperty("rate_6")
    public void setRate6(Integer rate6) {
        this.rate6 = rate6;
    }

    /**
     * 
     * @return
     *     The rate5
     */
    @JsonProperty("rate_5")
    public Integer getRate5() {
        return rate5;
    }

    /**
     * 
     * @param rate5
     *     The rate_5
     */
    @JsonProperty("rate_5")
    public void setRate5(Integer rate5) {
        this.rate5 = rate5;
    }

    /**
     * 
     * @return
     *     The rate2
     */
    @JsonProperty("rate_2")
    public Integer getRate2() {
        return rate2;
    }

    /**
     * 
     * @param rate2
     *     The rate_2
     */
    @JsonProperty("rate_2")
    public void setRate2(Integer rate2) {
        this.rate2 = rate2;
    }

    /**
     * 
     * @return
     *     The rate1
     */
    @JsonProperty("rate_1")
    public Integer getRate1() {
        return rate1;
    }

    /**
     * 
     * @param rate1
     *     The rate_1
     */
    @JsonProperty("rate_1")
    public void setRate1(Integer rate1) {
        this.rate1 = rate1;
    }

    /**
     * 
     * @return
     *     The bRate54
     */
    @JsonProperty("bRate_54")
    public Integer getBRate54() {
        return bRate54;
    }

    /**
     * 
     * @param bRate54
     *     The bRate_54
     */
    @JsonProperty("bRate_54")
    public void setBRate54(Integer bRate54) {
        this.bRate54 = bRate54;
    }

    /**
     * 
     * @return
     *     The bRate48
     */
    @JsonProperty("bRate_48")
    public Integer getBRate48() {
        return bRate48;
    }

    /**
     * 
     * @param bRate48
     *     The bRate_48
     */
    @JsonProperty("bRate_48")
    public void setBRate48(Integer bRate48) {
        this.bRate48 = bRate48;
    }

    /**
     * 
     * @return
     *     The bRate36
     */
    @JsonProperty("bRate_36")
    public Integer getBRate36() {
        return bRate36;
    }

    /**
     * 
     * @param bRate36
     *     The bRate_36
     */
    @JsonProperty("bRate_36")
    public void setBRate36(Integer bRate36) {
        this.bRate36 = bRate36;
    }

    /**
     * 
     * @return
     *     The bRate24
     */
    @JsonProperty("bRate_24")
    public Integer getBRate24() {
        return bRate24;
    }

    /**
     * 
     * @param bRate24
     *     The bRate_24
     */
    @JsonProperty("bRate_24")
    public void setBRate24(Integer bRate24) {
        this.bRate24 = bRate24;
    }

    /**
     * 
     * @return
     *     The bRate18
     */
    @JsonProperty("bRate_18")
    public Integer getBRate18() {
        return bRate18;
    }

    /**
     * 
     * @param bRate18
     *     The bRate_18
     */
    @JsonProperty("bRate_18")
    public void setBRate18(Integer bRate18) {
        this.bRate18 = bRate18;
    }

    /**
     * 
     * @return
     *     The bRate12
     */
    @JsonProperty("bRate_12")
    public Integer getBRate12() {
        return bRate12;
    }

    /**
     * 
     * @param bRate12
     *     The bRate_12
     */
    @JsonProperty("bRate_12")
    public void setBRate12(Integer bRate12) {
        this.bRate12 = bRate12;
    }

    /**
     * 
     * @return
     *     The bRate11
     */
    @JsonProperty("bRate_11")
    public Integer getBRate11() {
        return bRate11;
    }

    /**
     * 
     * @param bRate11
     *     The bRate_11
     */
    @JsonProperty("bRate_11")
    public void setBRate11(Integer bRate11) {
        this.bRate11 = bRate11;
    }

    /**
     * 
     * @return
     *     The bRate9
     */
    @JsonProperty("bRate_9")
    public Integer getBRate9() {
        return bRate9;
    }

    /**
     * 
     * @param bRate9
     *     The bRate_9
     */
    @JsonProperty("bRate_9")
    public void setBRate9(Integer bRate9) {
        this.bRate9 = bRate9;
    }

    /**
     * 
     * @return
     *     The bRate6
     */
    @JsonProperty("bRate_6")
    public Integer getBRate6() {
        return bRate6;
    }

    /**
     * 
     * @param bRate6
     *     The bRate_6
     */
    @JsonProperty("bRate_6")
    public void setBRate6(Integer bRate6) {
        this.bRate6 = bRate6;
    }

    /**
     * 
     * @return
     *     The bRate5
     */
    @JsonProperty("bRate_5")
    public Integer getBRate5() {
        return bRate5;
    }

    /**
     * 
     * @param bRate5
     *     The bRate_5
     */
    @JsonProperty("bRate_5")
    public void setBRate5(Integer bRate5) {
        this.bRate5 = bRate5;
    }

    /**
     * 
     * @return
     *     The bRate2
     */
    @JsonProperty("bRate_2")
    public Integer getBRate2() {
        return bRate2;
    }

    /**
     * 
     * @param bRate2
     *     The bRate_2
     */
    @JsonProperty("bRate_2")
    public void setBRate2(Integer bRate2) {
        this.bRate2 = bRate2;
    }

    /**
     * 
     * @return
     *     The bRate1
     */
    @JsonProperty("bRate_1")
    public Integer getBRate1() {
        return bRate1;
    }

    /**
     * 
     * @param bRate1
     *     The bRate_1
     */
    @JsonProperty("bRate_1")
    public void setBRate1(Integer bRate1) {
        this.bRate1 = bRate1;
    }

    /**
     * 
     * @return
     *     The mcsIndex
     */
    @JsonProperty("mcsIndex")
    public Integer getMcsIndex() {
        return mcsIndex;
    }

    /**
     * 
     * @param mcsIndex
     *     The mcsIndex
     */
    @JsonProperty("mcsIndex")
    public void setMcsIndex(Integer mcsIndex) {
        this.mcsIndex = mcsIndex;
    }

    // reflectionToString lists every field, including null ones and the side map, in Commons
    // Lang's ClassName@hash[name=value,...] form.
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes every non-static, non-transient field, which is the same set that equals
        // compares, so equal instances get equal hashes. Changing any field, or adding an extra
        // property, after the object is placed in a HashSet or used as a HashMap key changes its
        // hash.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Returns false when other is null. Fields are compared one by one with equals, so 0 and
        // null differ, and one extra key in the side map makes two otherwise identical configs
        // unequal.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    // Jackson writes each entry of this map as a top-level key after the declared properties.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy. Changes a caller makes through it alter what is
        // serialized and what equals and hashCode see.
        return this.additionalProperties;
    }

    // Jackson calls this once for each incoming key that matches no declared property. For
    // {"radioId":1,"foo":2}, radioId becomes 1 and the side map becomes {foo=2}. The value is
    // whatever Jackson built for that key, for example a number, a string, or a nested Map or
    // List.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // HashMap.put replaces the earlier value, so when the same name arrives twice, the last
        // value wins.
        this.additionalProperties.put(name, value);
    }

}
