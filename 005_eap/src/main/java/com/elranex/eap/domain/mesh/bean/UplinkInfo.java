/*
 * Plain bean describing an AP's mesh uplink: the peer MAC, channel, signal readings, rates,
 * traffic counters and uptime, plus three values marked @Transient. It has only getters and
 * setters, with no checks.
 */
package com.elranex.eap.domain.mesh.bean;

import java.util.Date;

import org.springframework.data.annotation.Transient;

public class UplinkInfo {
    private String mac;
    private Integer channel;
    private Integer rssi;
    private Integer snr;
    /**
     * Rates are kept as strings, exactly as given.
     */
    private String txRate;
    private String rxRate;
    /**
     * The byte counters and activity are primitive longs that start at 0 and are never null, while
     * the packet counters are boxed and stay null until set.
     */
    private long upBytes = 0;
    private long downBytes = 0;
    private Long upPackets;
    private Long downPackets;
    private long activity = 0;
    /**
     * The setter stores the caller's Date instance rather than a copy, so later changes to that
     * Date show up here.
     */
    private Date uptime;

    @Transient
    private String apName;

    @Transient
    private Integer hop;

    @Transient
    private Integer downlink;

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

    public Long getUpPackets() {
        return upPackets;
    }

    public Long getDownPackets() {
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

    public void setUpPackets(Long upPackets) {
        this.upPackets = upPackets;
    }

    public void setDownPackets(Long downPackets) {
        this.downPackets = downPackets;
    }

    public void setActivity(long activity) {
        this.activity = activity;
    }

    public void setUptime(Date uptime) {
        this.uptime = uptime;
    }

    public String getApName() {
        return apName;
    }

    public void setApName(String apName) {
        this.apName = apName;
    }

    public Integer getHop() {
        return hop;
    }

    public void setHop(Integer hop) {
        this.hop = hop;
    }

    public Integer getDownlink() {
        return downlink;
    }

    public void setDownlink(Integer downlink) {
        this.downlink = downlink;
    }
}
