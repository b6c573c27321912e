/*
 * Carries ten traffic counters (received and sent packets, bytes, dropped packets, dropped bytes
 * and errors) for binding from and to JSON with Jackson. It follows the same pattern as
 * DeviceMisc: declared keys go to Long fields through plain accessors, unknown keys are kept in
 * additionalProperties by the any-setter and written back by the any-getter. toString, hashCode
 * and equals are computed by Commons Lang reflection over all fields.
 */
package com.elranex.eap.domain.eapstats;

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
 * NON_NULL omits counters that are null, so a counter missing from the input stays absent on
 * output, while a counter of 0 is still written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "rxPackets",
    "txPackets",
    "rxBytes",
    "txBytes",
    "rxDroppedPackets",
    "txDroppedPackets",
    "rxDroppedBytes",
    "txDroppedBytes",
    "rxErrors",
    "txErrors"
})
public class TrafficStats {

    // Counters are Long wrappers rather than long, so a missing value stays null instead of
    // reading as 0, and values beyond the int range fit. Each key name appears on the field, the
    // getter and the setter, and a rename should change all three so they keep naming one
    // property.
    @JsonProperty("rxPackets")
    private Long rxPackets;
    @JsonProperty("txPackets")
    private Long txPackets;
    @JsonProperty("rxBytes")
    private Long rxBytes;
    @JsonProperty("txBytes")
    private Long txBytes;
    @JsonProperty("rxDroppedPackets")
    private Long rxDroppedPackets;
    @JsonProperty("txDroppedPackets")
    private Long txDroppedPackets;
    @JsonProperty("rxDroppedBytes")
    private Long rxDroppedBytes;
    @JsonProperty("txDroppedBytes")
    private Long txDroppedBytes;
    @JsonProperty("rxErrors")
    private Long rxErrors;
    @JsonProperty("txErrors")
    private Long txErrors;
    // Holds keys the declared properties do not cover; JsonIgnore keeps the map from being written
    // as its own key, and it starts empty so the any-setter can put into it at once.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     *
     * @return
     *     The rxPackets
     */
    @JsonProperty("rxPackets")
    public Long getRxPackets() {
        // Null when rxPackets was absent from the input; callers unboxing into long must check
        // first, or a NullPointerException follows.
        return rxPackets;
    }

    /**
     *
     * @param rxPackets
     *     The rxPackets
     */
    @JsonProperty("rxPackets")
    public void setRxPackets(Long rxPackets) {
        this.rxPackets = rxPackets;
    }

    /**
     *
     * @return
     *     The txPackets
     */
    @JsonProperty("txPackets")
    public Long getTxPackets() {
        return txPackets;
    }

    /**
     *
     * @param txPackets
     *     The txPackets
     */
    @JsonProperty("txPackets")
    public void setTxPackets(Long txPackets) {
        this.txPackets = txPackets;
    }

    /**
     *
     * @return
     *     The rxBytes
     */
    @JsonProperty("rxBytes")
    public Long getRxBytes() {
        return rxBytes;
    }

    /**
     *
     * @param rxBytes
     *     The rxBytes
     */
    @JsonProperty("rxBytes")
    public void setRxBytes(Long rxBytes) {
        this.rxBytes = rxBytes;
    }

    /**
     *
     * @return
     *     The txBytes
     */
    @JsonProperty("txBytes")
    public Long getTxBytes() {
        return txBytes;
    }

    /**
     *
     * @param txBytes
     *     The txBytes
     */
    @JsonProperty("txBytes")
    public void setTxBytes(Long txBytes) {
        this.txBytes = txBytes;
    }

    /**
     *
     * @return
     *     The rxDroppedPackets
     */
    @JsonProperty("rxDroppedPackets")
    public Long getRxDroppedPackets() {
        return rxDroppedPackets;
    }

    /**
     *
     * @param rxDroppedPackets
     *     The rxDroppedPackets
     */
    @JsonProperty("rxDroppedPackets")
    public void setRxDroppedPackets(Long rxDroppedPackets) {
        this.rxDroppedPackets = rxDroppedPackets;
    }

    /**
     *
     * @return
     *     The txDroppedPackets
     */
    @JsonProperty("txDroppedPackets")
    public Long getTxDroppedPackets() {
        return txDroppedPackets;
    }

    /**
     *
     * @param txDroppedPackets
     *     The txDroppedPackets
     */
    @JsonProperty("txDroppedPackets")
    public void setTxDroppedPackets(Long txDroppedPackets) {
        this.txDroppedPackets = txDroppedPackets;
    }

    /**
     *
     * @return
     *     The rxDroppedBytes
     */
    @JsonProperty("rxDroppedBytes")
    public Long getRxDroppedBytes() {
        return rxDroppedBytes;
    }

    /**
     *
     * @param rxDroppedBytes
     *     The rxDroppedBytes
     */
    @JsonProperty("rxDroppedBytes")
    public void setRxDroppedBytes(Long rxDroppedBytes) {
        this.rxDroppedBytes = rxDroppedBytes;
    }

    /**
     *
     * @return
     *     The txDroppedBytes
     */
    @JsonProperty("txDroppedBytes")
    public Long getTxDroppedBytes() {
        return txDroppedBytes;
    }

    /**
     *
     * @param txDroppedBytes
     *     The txDroppedBytes
     */
    @JsonProperty("txDroppedBytes")
    public void setTxDroppedBytes(Long txDroppedBytes) {
        this.txDroppedBytes = txDroppedBytes;
    }

    /**
     *
     * @return
     *     The rxErrors
     */
    @JsonProperty("rxErrors")
    public Long getRxErrors() {
        return rxErrors;
    }

    /**
     *
     * @param rxErrors
     *     The rxErrors
     */
    @JsonProperty("rxErrors")
    public void setRxErrors(Long rxErrors) {
        this.rxErrors = rxErrors;
    }

    /**
     *
     * @return
     *     The txErrors
     */
    @JsonProperty("txErrors")
    public Long getTxErrors() {
        return txErrors;
    }

    /**
     *
     * @param txErrors
     *     The txErrors
     */
    @JsonProperty("txErrors")
    public void setTxErrors(Long txErrors) {
        this.txErrors = txErrors;
    }

    @Override
    public String toString() {
        // Lists every field by reflection, additionalProperties included.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal counters and equal extra keys give
        // equal hashes.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // False for null or an unrelated class; otherwise true only when all ten counters and the
        // additionalProperties maps match, with two null counters counting as equal.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so entries added through it are written out as extra top-level
        // keys and take part in equals and hashCode.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Jackson calls this once per unknown key; a key seen twice keeps only the last value.
        this.additionalProperties.put(name, value);
    }

}
