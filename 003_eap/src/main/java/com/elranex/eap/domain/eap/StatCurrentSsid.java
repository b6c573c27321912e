/*
 * Holds the current traffic and client count of one SSID on one AP of a site, as a document in the
 * statcurrentssid collection. It is a data holder only: each accessor stores or returns its field
 * unchanged, and Jackson skips unknown properties when reading it.
 */
package com.elranex.eap.domain.eap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Current traffic and client count of one SSID on one AP.
 * Stored in the "statcurrentssid" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "statcurrentssid")
public class StatCurrentSsid {
    @Id
    private String id;
    private String site;
    private String apMac;
    /**
     * band is a String here, while RogueAp keeps band as an Integer, so the two cannot be compared
     * directly without a conversion.
     */
    private String band;
    /**
     * download, upload and clientNum are primitives, so each reads as 0 when a document lacks it.
     */
    private long download;
    private long upload;
    private int clientNum;
    private String ssid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getApMac() {
        return apMac;
    }

    public void setApMac(String apMac) {
        this.apMac = apMac;
    }

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    public long getDownload() {
        return download;
    }

    public void setDownload(long download) {
        this.download = download;
    }

    public long getUpload() {
        return upload;
    }

    public void setUpload(long upload) {
        this.upload = upload;
    }

    public int getClientNum() {
        return clientNum;
    }

    public void setClientNum(int clientNum) {
        this.clientNum = clientNum;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
