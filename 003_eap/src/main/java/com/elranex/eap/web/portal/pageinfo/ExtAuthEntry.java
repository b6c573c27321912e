/*
 * Holds six nullable values for one portal authentication entry, set and read through plain
 * accessors with no validation or derived values.
 */
package com.elranex.eap.web.portal.pageinfo;

/**
 * an extensive portal authentication entry
 */
public class ExtAuthEntry {
    private String cid;  //client mac address
    private String ap;   //ap mac address
    private String ssid; //wireless ssid
    /**
     * Boxed types let every field stay null until its setter runs, so callers must check before
     * unboxing.
     */
    private Integer rid; //radio id
    /**
     * Kept apart from time; nothing here relates the two values.
     */
    private Long t;
    private Long time;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getAp() {
        return ap;
    }

    public void setAp(String ap) {
        this.ap = ap;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Integer getRid() {
        return rid;
    }

    public void setRid(Integer rid) {
        this.rid = rid;
    }

    public Long getT() {
        return t;
    }

    public void setT(Long t) {
        this.t = t;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numbers are not, so a null field prints
        // as cid='null' or rid=null.
        return "ExtAuthEntry{" +
                "cid='" + cid + '\'' +
                ", ap='" + ap + '\'' +
                ", ssid='" + ssid + '\'' +
                ", rid=" + rid +
                ", t=" + t +
                ", time=" + time +
                '}';
    }
}
