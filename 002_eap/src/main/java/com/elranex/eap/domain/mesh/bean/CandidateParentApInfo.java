/*
 * Describes one AP that could serve as a mesh parent: its MAC, channel, RSSI and SNR readings and
 * uptime. The fields marked @Transient are skipped by Spring Data's object mapping, so only those
 * five are written to or read from the store. Hop, child count, AP name, the try-parent flag, link
 * status and the wireless-link flag are set through setters on the in-memory object.
 */
package com.elranex.eap.domain.mesh.bean;

import java.util.Date;

import org.springframework.data.annotation.Transient;

public class CandidateParentApInfo {

    private String mac;
    private Integer channel;
    private Integer rssi;
    private Integer snr;
    private Date uptime;
    
    /**
     * Transient fields keep Java defaults after an object is loaded: null for Integer, String and
     * Boolean, and false or 0 for the primitives.
     */
    @Transient
    private Integer hop;
    @Transient
    private Integer childsNum;
    @Transient
    private String apName;
    @Transient
    private boolean beTryParent;
    @Transient
    private int linkStatus;
    /**
     * A Boolean rather than boolean, so null can mean the value was never set, unlike beTryParent
     * and linkStatus.
     */
    @Transient
    private Boolean wirelessLinked;

    public String getMac() {
        return mac;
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

    public Date getUptime() {
        return uptime;
    }

    public Integer getChildsNum() {
        return childsNum;
    }

    public Integer getHop() {
        return hop;
    }

    public String getApName() {
        return apName;
    }

    public void setMac(String mac) {
        this.mac = mac;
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

    public void setUptime(Date uptime) {
        this.uptime = uptime;
    }

    public void setChildsNum(Integer childsNum) {
        this.childsNum = childsNum;
    }

    public void setHop(Integer hop) {
        this.hop = hop;
    }

    public void setApName(String apName) {
        this.apName = apName;
    }
    
    public boolean isBeTryParent() {
        return beTryParent;
    }

    public void setBeTryParent(boolean beTryParent) {
        this.beTryParent = beTryParent;
    }

    public int getLinkStatus() {
        return linkStatus;
    }

    public void setLinkStatus(int linkStatus) {
        this.linkStatus = linkStatus;
    }

    public Boolean getWirelessLinked() {
        return wirelessLinked;
    }

    public void setWirelessLinked(Boolean wirelessLinked) {
        this.wirelessLinked = wirelessLinked;
    }

}
