/*
 * Holds one set of integer timing values and boolean flags, tagged with a radioId, as a mutable
 * Jackson data object that is both read from and written to JSON. Each declared property is a
 * nullable wrapper field with a getter and setter bound to the same JSON name, so a missing key
 * stays null and a null field is left out of output. Keys that match no declared property are
 * collected in a side map on read and written back as top-level keys, so a read-then-write round
 * trip keeps them. Equality, hashing and the string form are all computed by reflection over the
 * fields, the side map included.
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
 * NON_NULL makes Jackson omit any property whose value is null, so a partly filled object writes
 * only the keys that were set; for example, an object with only radioId 1 and wmmEnable true
 * writes just those two keys. Every field is a wrapper type, so there is no primitive default such
 * as 0 or false that would otherwise always be written. The order list below fixes the key order
 * of the declared properties in the output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "radioId",
        "apVoAifs",
        "apVoCwMin",
        "apVoCwMax",
        "apVoMaxBurst",
        "apViAifs",
        "apViCwMin",
        "apViCwMax",
        "apViMaxBurst",
        "apBeAifs",
        "apBeCwMin",
        "apBeCwMax",
        "apBeMaxBurst",
        "apBkAifs",
        "apBkCwMin",
        "apBkCwMax",
        "apBkMaxBurst",
        "wmmEnable",
        "noAckEnable",
        "uapsdEnable",
        "staVoAifs",
        "staVoCwMin",
        "staVoCwMax",
        "staVoTxopLimit",
        "staViAifs",
        "staViCwMin",
        "staViCwMax",
        "staViTxopLimit",
        "staBeAifs",
        "staBeCwMin",
        "staBeCwMax",
        "staBeTxopLimit",
        "staBkAifs",
        "staBkCwMin",
        "staBkCwMax",
        "staBkTxopLimit"
})
public class QosConfig {

    // Written first in the output because of the property order above; like every other field it
    // may be null, and then it is left out of the JSON rather than written as null.
    @JsonProperty("radioId")
    private Integer radioId;
    // The sixteen ap-prefixed fields form four groups, Vo, Vi, Be and Bk, each with Aifs, CwMin,
    // CwMax and MaxBurst. The setters store whatever integer or null arrives, so any limits
    // between these values, such as CwMin against CwMax, must be enforced by the caller.
    @JsonProperty("apVoAifs")
    private Integer apVoAifs;
    @JsonProperty("apVoCwMin")
    private Integer apVoCwMin;
    @JsonProperty("apVoCwMax")
    private Integer apVoCwMax;
    @JsonProperty("apVoMaxBurst")
    private Integer apVoMaxBurst;
    @JsonProperty("apViAifs")
    private Integer apViAifs;
    @JsonProperty("apViCwMin")
    private Integer apViCwMin;
    @JsonProperty("apViCwMax")
    private Integer apViCwMax;
    @JsonProperty("apViMaxBurst")
    private Integer apViMaxBurst;
    @JsonProperty("apBeAifs")
    private Integer apBeAifs;
    @JsonProperty("apBeCwMin")
    private Integer apBeCwMin;
    @JsonProperty("apBeCwMax")
    private Integer apBeCwMax;
    @JsonProperty("apBeMaxBurst")
    private Integer apBeMaxBurst;
    @JsonProperty("apBkAifs")
    private Integer apBkAifs;
    @JsonProperty("apBkCwMin")
    private Integer apBkCwMin;
    @JsonProperty("apBkCwMax")
    private Integer apBkCwMax;
    @JsonProperty("apBkMaxBurst")
    private Integer apBkMaxBurst;
    // The three flags use Boolean rather than boolean, so null, true and false stay distinct: null
    // means the key was absent and is not written back, while false is written explicitly.
    @JsonProperty("wmmEnable")
    private Boolean wmmEnable;
    @JsonProperty("noAckEnable")
    private Boolean noAckEnable;
    @JsonProperty("uapsdEnable")
    private Boolean uapsdEnable;
    // The sixteen sta-prefixed fields repeat the same four groups as the ap fields but carry
    // TxopLimit in place of MaxBurst, so the two sides do not share a fourth field name and cannot
    // be copied across by matching names alone.
    @JsonProperty("staVoAifs")
    private Integer staVoAifs;
    @JsonProperty("staVoCwMin")
    private Integer staVoCwMin;
    @JsonProperty("staVoCwMax")
    private Integer staVoCwMax;
    @JsonProperty("staVoTxopLimit")
    private Integer staVoTxopLimit;
    @JsonProperty("staViAifs")
    private Integer staViAifs;
    @JsonProperty("staViCwMin")
    private Integer staViCwMin;
    @JsonProperty("staViCwMax")
    private Integer staViCwMax;
    @JsonProperty("staViTxopLimit")
    private Integer staViTxopLimit;
    @JsonProperty("staBeAifs")
    private Integer staBeAifs;
    @JsonProperty("staBeCwMin")
    private Integer staBeCwMin;
    @JsonProperty("staBeCwMax")
    private Integer staBeCwMax;
    @JsonProperty("staBeTxopLimit")
    private Integer staBeTxopLimit;
    @JsonProperty("staBkAifs")
    private Integer staBkAifs;
    @JsonProperty("staBkCwMin")
    private Integer staBkCwMin;
    @JsonProperty("staBkCwMax")
    private Integer staBkCwMax;
    @JsonProperty("staBkTxopLimit")
    private Integer staBkTxopLimit;
    // Catch-all for JSON keys with no declared property. @JsonIgnore keeps the map itself from
    // being written as a nested object named additionalProperties, while the any-getter and
    // any-setter below expose its entries as top-level keys. It starts empty rather than null, so
    // the any-setter can put into it without a check, and as a field it takes part in equals,
    // hashCode and toString.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // Each getter and setter carries the same @JsonProperty name as its field, so Jackson binds
    // the key through these accessors. The getters return the stored wrapper directly, so a caller
    // unboxing into int or boolean gets a NullPointerException when the key was absent.
    @JsonProperty("radioId")
    public Integer getRadioId() {
        return radioId;
    }

    // Setters overwrite the previous value and touch no other field; passing null clears the
    // setting and drops its key from the next serialization.
    @JsonProperty("radioId")
    public void setRadioId(Integer radioId) {
        this.radioId = radioId;
    }

    @JsonProperty("apVoAifs")
    public Integer getApVoAifs() {
        return apVoAifs;
    }

    @JsonProperty("apVoAifs")
    public void setApVoAifs(Integer apVoAifs) {
        this.apVoAifs = apVoAifs;
    }

    @JsonProperty("apVoCwMin")
    public Integer getApVoCwMin() {
        return apVoCwMin;
    }

    @JsonProperty("apVoCwMin")
    public void setApVoCwMin(Integer apVoCwMin) {
        this.apVoCwMin = apVoCwMin;
    }

    @JsonProperty("apVoCwMax")
    public Integer getApVoCwMax() {
        return apVoCwMax;
    }

    @JsonProperty("apVoCwMax")
    public void setApVoCwMax(Integer apVoCwMax) {
        this.apVoCwMax = apVoCwMax;
    }

    @JsonProperty("apVoMaxBurst")
    public Integer getApVoMaxBurst() {
        return apVoMaxBurst;
    }

    @JsonProperty("apVoMaxBurst")
    public void setApVoMaxBurst(Integer apVoMaxBurst) {
        this.apVoMaxBurst = apVoMaxBurst;
    }

    @JsonProperty("apViAifs")
    public Integer getApViAifs() {
        return apViAifs;
    }

    @JsonProperty("apViAifs")
    public void setApViAifs(Integer apViAifs) {
        this.apViAifs = apViAifs;
    }

    @JsonProperty("apViCwMin")
    public Integer getApViCwMin() {
        return apViCwMin;
    }

    @JsonProperty("apViCwMin")
    public void setApViCwMin(Integer apViCwMin) {
        this.apViCwMin = apViCwMin;
    }

    @JsonProperty("apViCwMax")
    public Integer getApViCwMax() {
        return apViCwMax;
    }

    @JsonProperty("apViCwMax")
    public void setApViCwMax(Integer apViCwMax) {
        this.apViCwMax = apViCwMax;
    }

    @JsonProperty("apViMaxBurst")
    public Integer getApViMaxBurst() {
        return apViMaxBurst;
    }

    @JsonProperty("apViMaxBurst")
    public void setApViMaxBurst(Integer apViMaxBurst) {
        this.apViMaxBurst = apViMaxBurst;
    }

    @JsonProperty("apBeAifs")
    public Integer getApBeAifs() {
        return apBeAifs;
    }

    @JsonProperty("apBeAifs")
    public void setApBeAifs(Integer apBeAifs) {
        this.apBeAifs = apBeAifs;
    }

    @JsonProperty("apBeCwMin")
    public Integer getApBeCwMin() {
        return apBeCwMin;
    }

    @JsonProperty("apBeCwMin")
    public void setApBeCwMin(Integer apBeCwMin) {
        this.apBeCwMin = apBeCwMin;
    }

    @JsonProperty("apBeCwMax")
    public Integer getApBeCwMax() {
        return apBeCwMax;
    }

    @JsonProperty("apBeCwMax")
    public void setApBeCwMax(Integer apBeCwMax) {
        this.apBeCwMax = apBeCwMax;
    }

    @JsonProperty("apBeMaxBurst")
    public Integer getApBeMaxBurst() {
        return apBeMaxBurst;
    }

    @JsonProperty("apBeMaxBurst")
    public void setApBeMaxBurst(Integer apBeMaxBurst) {
        this.apBeMaxBurst = apBeMaxBurst;
    }

    @JsonProperty("apBkAifs")
    public Integer getApBkAifs() {
        return apBkAifs;
    }

    @JsonProperty("apBkAifs")
    public void setApBkAifs(Integer apBkAifs) {
        this.apBkAifs = apBkAifs;
    }

    @JsonProperty("apBkCwMin")
    public Integer getApBkCwMin() {
        return apBkCwMin;
    }

    @JsonProperty("apBkCwMin")
    public void setApBkCwMin(Integer apBkCwMin) {
        this.apBkCwMin = apBkCwMin;
    }

    @JsonProperty("apBkCwMax")
    public Integer getApBkCwMax() {
        return apBkCwMax;
    }

    @JsonProperty("apBkCwMax")
    public void setApBkCwMax(Integer apBkCwMax) {
        this.apBkCwMax = apBkCwMax;
    }

    @JsonProperty("apBkMaxBurst")
    public Integer getApBkMaxBurst() {
        return apBkMaxBurst;
    }

    @JsonProperty("apBkMaxBurst")
    public void setApBkMaxBurst(Integer apBkMaxBurst) {
        this.apBkMaxBurst = apBkMaxBurst;
    }

    @JsonProperty("wmmEnable")
    public Boolean getWmmEnable() {
        return wmmEnable;
    }

    @JsonProperty("wmmEnable")
    public void setWmmEnable(Boolean wmmEnable) {
        this.wmmEnable = wmmEnable;
    }

    @JsonProperty("noAckEnable")
    public Boolean getNoAckEnable() {
        return noAckEnable;
    }

    @JsonProperty("noAckEnable")
    public void setNoAckEnable(Boolean noAckEnable) {
        this.noAckEnable = noAckEnable;
    }

    @JsonProperty("uapsdEnable")
    public Boolean getUapsdEnable() {
        return uapsdEnable;
    }

    @JsonProperty("uapsdEnable")
    public void setUapsdEnable(Boolean uapsdEnable) {
        this.uapsdEnable = uapsdEnable;
    }

    @JsonProperty("staVoAifs")
    public Integer getStaVoAifs() {
        return staVoAifs;
    }

    @JsonProperty("staVoAifs")
    public void setStaVoAifs(Integer staVoAifs) {
        this.staVoAifs = staVoAifs;
    }

    @JsonProperty("staVoCwMin")
    public Integer getStaVoCwMin() {
        return staVoCwMin;
    }

    @JsonProperty("staVoCwMin")
    public void setStaVoCwMin(Integer staVoCwMin) {
        this.staVoCwMin = staVoCwMin;
    }

    @JsonProperty("staVoCwMax")
    public Integer getStaVoCwMax() {
        return staVoCwMax;
    }

    @JsonProperty("staVoCwMax")
    public void setStaVoCwMax(Integer staVoCwMax) {
        this.staVoCwMax = staVoCwMax;
    }

    @JsonProperty("staVoTxopLimit")
    public Integer getStaVoTxopLimit() {
        return staVoTxopLimit;
    }

    @JsonProperty("staVoTxopLimit")
    public void setStaVoTxopLimit(Integer staVoTxopLimit) {
        this.staVoTxopLimit = staVoTxopLimit;
    }

    @JsonProperty("staViAifs")
    public Integer getStaViAifs() {
        return staViAifs;
    }

    @JsonProperty("staViAifs")
    public void setStaViAifs(Integer staViAifs) {
        this.staViAifs = staViAifs;
    }

    @JsonProperty("staViCwMin")
    public Integer getStaViCwMin() {
        return staViCwMin;
    }

    @JsonProperty("staViCwMin")
    public void setStaViCwMin(Integer staViCwMin) {
        this.staViCwMin = staViCwMin;
    }

    @JsonProperty("staViCwMax")
    public Integer getStaViCwMax() {
        return staViCwMax;
    }

    @JsonProperty("staViCwMax")
    public void setStaViCwMax(Integer staViCwMax) {
        this.staViCwMax = staViCwMax;
    }

    @JsonProperty("staViTxopLimit")
    public Integer getStaViTxopLimit() {
        return staViTxopLimit;
    }

    @JsonProperty("staViTxopLimit")
    public void setStaViTxopLimit(Integer staViTxopLimit) {
        this.staViTxopLimit = staViTxopLimit;
    }

    @JsonProperty("staBeAifs")
    public Integer getStaBeAifs() {
        return staBeAifs;
    }

    @JsonProperty("staBeAifs")
    public void setStaBeAifs(Integer staBeAifs) {
        this.staBeAifs = staBeAifs;
    }

    @JsonProperty("staBeCwMin")
    public Integer getStaBeCwMin() {
        return staBeCwMin;
    }

    @JsonProperty("staBeCwMin")
    public void setStaBeCwMin(Integer staBeCwMin) {
        this.staBeCwMin = staBeCwMin;
    }

    @JsonProperty("staBeCwMax")
    public Integer getStaBeCwMax() {
        return staBeCwMax;
    }

    @JsonProperty("staBeCwMax")
    public void setStaBeCwMax(Integer staBeCwMax) {
        this.staBeCwMax = staBeCwMax;
    }

    @JsonProperty("staBeTxopLimit")
    public Integer getStaBeTxopLimit() {
        return staBeTxopLimit;
    }

    @JsonProperty("staBeTxopLimit")
    public void setStaBeTxopLimit(Integer staBeTxopLimit) {
        this.staBeTxopLimit = staBeTxopLimit;
    }

    @JsonProperty("staBkAifs")
    public Integer getStaBkAifs() {
        return staBkAifs;
    }

    @JsonProperty("staBkAifs")
    public void setStaBkAifs(Integer staBkAifs) {
        this.staBkAifs = staBkAifs;
    }

    @JsonProperty("staBkCwMin")
    public Integer getStaBkCwMin() {
        return staBkCwMin;
    }

    @JsonProperty("staBkCwMin")
    public void setStaBkCwMin(Integer staBkCwMin) {
        this.staBkCwMin = staBkCwMin;
    }

    @JsonProperty("staBkCwMax")
    public Integer getStaBkCwMax() {
        return staBkCwMax;
    }

    @JsonProperty("staBkCwMax")
    public void setStaBkCwMax(Integer staBkCwMax) {
        this.staBkCwMax = staBkCwMax;
    }

    @JsonProperty("staBkTxopLimit")
    public Integer getStaBkTxopLimit() {
        return staBkTxopLimit;
    }

    // Last declared property in the output order; extra keys from the side map are written by the
    // any-getter in addition to these thirty-six.
    @JsonProperty("staBkTxopLimit")
    public void setStaBkTxopLimit(Integer staBkTxopLimit) {
        this.staBkTxopLimit = staBkTxopLimit;
    }

    // Builds the text by reflection over every field of this object, the side map included, so new
    // fields appear in it without editing this method.
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    // Hashes by reflection over the same fields that equals compares, which keeps the two
    // consistent. Every field is mutable, so calling a setter or adding an extra key after placing
    // the object in a hash-based set or map changes its hash, and the entry can then no longer be
    // found.
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    // Compares field by field through reflection, so two objects are equal only when all
    // thirty-six properties match, with null matching only null, and their extra-key maps hold
    // equal entries. For example, two configs that are identical except that one was read from
    // JSON containing an unknown key are not equal.
    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    // Jackson calls this during serialization and writes each map entry as a top-level key beside
    // the declared properties, so keys captured on read are echoed back on write. The live map is
    // returned, not a copy, so a caller who adds or removes entries through it changes this
    // object's output, hash and equality.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this for each incoming key that matches no declared property, so unknown keys
    // are stored here instead of causing a deserialization failure.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // If the same name is set twice, put keeps only the later value. Each value keeps whatever
        // type Jackson produced for it, such as a nested Map or a List.
        this.additionalProperties.put(name, value);
    }
}
