/*
 * Holds the readings of one AP's uplink: a MAC, channel, RSSI and SNR, transmit and receive rates
 * as text, byte and packet counts, an activity figure and uptime. Plain getters and setters with
 * no checks.
 */
package com.elranex.eap.domain.mesh.bean;

import java.util.Date;

public class UplinkInfo {

    private String mac;
    private Integer channel;
    private Integer rssi;
    private Integer snr;
    /**
     * Rates are kept as strings, so any unit or formatting comes from whoever sets them.
     */
    private String txRate;
    private String rxRate;
    /**
     * The byte counters and activity are primitive longs that start at 0, so an unset value reads
     * as 0, while the Integer fields such as upPackets stay null until set; code reading them must
     * handle null before unboxing.
     */
    private long upBytes = 0;
    private long downBytes = 0;
    private Integer upPackets;
    private Integer downPackets;
    private long activity = 0;
    /**
     * A Date, so callers share the same mutable instance the setter received.
     */
    private Date uptime;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Integer getChannel() {
        return channel;
    }

    public Integer getRssi() {
        return rssi;
    }

    public Integer getSnr() {
        return snr;
    }

    public String getTxRate() {
        return txRate;
    }

    public String getRxRate() {
        return rxRate;
    }

    public long getUpBytes() {
        return upBytes;
    }

    public long getDownBytes() {
        return downBytes;
    }

    public Integer getUpPackets() {
        return upPackets;
    }

    public Integer getDownPackets() {
        return downPackets;
    }

    public long getActivity() {
        return activity;
    }

    public Date getUptime() {
        return uptime;
    }

    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public void setSnr(Integer snr) {
        this.snr = snr;
    }

    public void setTxRate(String txRate) {
        this.txRate = txRate;
    }

    public void setRxRate(String rxRate) {
        this.rxRate = rxRate;
    }

    public void setUpBytes(long upBytes) {
        this.upBytes = upBytes;
    }

    public void setDownBytes(long downBytes) {
        this.downBytes = downBytes;
    }

    public void setUpPackets(Integer upPackets) {
        this.upPackets = upPackets;
    }

    public void setDownPackets(Integer downPackets) {
        this.downPackets = downPackets;
    }

    public void setActivity(long activity) {
        this.activity = activity;
    }

    public void setUptime(Date uptime) {
        this.uptime = uptime;
    }

}
