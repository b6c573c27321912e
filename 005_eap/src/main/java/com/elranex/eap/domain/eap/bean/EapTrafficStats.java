/*
 * Holds receive and transmit counters as ten boxed Long values read from JSON, with unknown fields
 * skipped. Each counter is independent, and nothing here sums them or relates dropped or error
 * counts to the totals. Because they are boxed, a counter missing from the JSON stays null rather
 * than 0. Arithmetic on a getter's result therefore needs a null check first, or unboxing throws a
 * NullPointerException.
 */
package com.elranex.eap.domain.eap.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EapTrafficStats {
    /**
     * The rx fields count received traffic and the tx fields sent traffic, with bytes and packets
     * kept apart. An average packet size is therefore rxBytes / rxPackets, for example 15000 / 10
     * = 1500, after checking that rxPackets is neither null nor 0.
     */
    private Long rxBytes;
    private Long rxDroppedBytes;
    private Long rxDroppedPackets;
    private Long rxErrors;
    private Long rxPackets;
    private Long txBytes;
    private Long txDroppedBytes;
    private Long txDroppedPackets;
    private Long txErrors;
    private Long txPackets;

    public Long getRxBytes() {
        return rxBytes;
    }

    public void setRxBytes(Long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public Long getRxDroppedBytes() {
        return rxDroppedBytes;
    }

    public void setRxDroppedBytes(Long rxDroppedBytes) {
        this.rxDroppedBytes = rxDroppedBytes;
    }

    public Long getRxDroppedPackets() {
        return rxDroppedPackets;
    }

    public void setRxDroppedPackets(Long rxDroppedPackets) {
        this.rxDroppedPackets = rxDroppedPackets;
    }

    public Long getRxErrors() {
        return rxErrors;
    }

    public void setRxErrors(Long rxErrors) {
        this.rxErrors = rxErrors;
    }

    public Long getRxPackets() {
        return rxPackets;
    }

    public void setRxPackets(Long rxPackets) {
        this.rxPackets = rxPackets;
    }

    public Long getTxBytes() {
        return txBytes;
    }

    public void setTxBytes(Long txBytes) {
        this.txBytes = txBytes;
    }

    public Long getTxDroppedBytes() {
        return txDroppedBytes;
    }

    public void setTxDroppedBytes(Long txDroppedBytes) {
        this.txDroppedBytes = txDroppedBytes;
    }

    public Long getTxDroppedPackets() {
        return txDroppedPackets;
    }

    public void setTxDroppedPackets(Long txDroppedPackets) {
        this.txDroppedPackets = txDroppedPackets;
    }

    public Long getTxErrors() {
        return txErrors;
    }

    public void setTxErrors(Long txErrors) {
        this.txErrors = txErrors;
    }

    public Long getTxPackets() {
        return txPackets;
    }

    public void setTxPackets(Long txPackets) {
        this.txPackets = txPackets;
    }
}
