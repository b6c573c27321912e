/*
 * Binds one child AP entry from a mesh report to JSON: its mac and name, signal values, rates and
 * traffic counters. Fields are stored as received, nulls are dropped on output and unknown keys
 * are skipped.
 */
package com.elranex.eap.domain.mesh.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChildAP {
    private String mac;
    /**
     * Boxed like snr, so an unreported signal stays null rather than 0.
     */
    private Integer rssi;
    private String apName;
    private Integer snr;
    /**
     * Rates are kept as the text sent, and nothing here parses them.
     */
    private String txRate;
    private String rxRate;
    /**
     * The packet counters are Long and stay null when unreported. The byte counters below are
     * primitive long, so a missing byte count reads as 0 and is always written. Do not treat 0
     * bytes as proof that the key was sent.
     */
    private Long upPackets;
    private Long downPackets;
    private long upBytes;
    private long downBytes;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public String getApName() {
        return apName;
    }

    public void setApName(String apName) {
        this.apName = apName;
    }

    public Integer getSnr() {
        return snr;
    }

    public void setSnr(Integer snr) {
        this.snr = snr;
    }

    public String getTxRate() {
        return txRate;
    }

    public void setTxRate(String txRate) {
        this.txRate = txRate;
    }

    public String getRxRate() {
        return rxRate;
    }

    public void setRxRate(String rxRate) {
        this.rxRate = rxRate;
    }

    public Long getUpPackets() {
        return upPackets;
    }

    public void setUpPackets(Long upPackets) {
        this.upPackets = upPackets;
    }

    public Long getDownPackets() {
        return downPackets;
    }

    public void setDownPackets(Long downPackets) {
        this.downPackets = downPackets;
    }

    public long getUpBytes() {
        return upBytes;
    }

    public void setUpBytes(long upBytes) {
        this.upBytes = upBytes;
    }

    public long getDownBytes() {
        return downBytes;
    }

    public void setDownBytes(long downBytes) {
        this.downBytes = downBytes;
    }
}
