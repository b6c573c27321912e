/*
 * Holds the current statistics of one connected client as a document in the statcurrentclient
 * collection: download, upload, total traffic and duration counters, plus the client's MAC, its
 * host name, the AP MAC it is on and the site. The class does no calculation; each value is only
 * stored and returned as set, and Jackson skips unknown properties on reading.
 */
package com.elranex.eap.domain.eap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Current statistics of one connected client.
 * Stored in the "statcurrentclient" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "statcurrentclient")
public class StatCurrentClient {
    @Id
    private String id;
    private String site;
    /**
     * The counters are primitive longs, so any that a document lacks read as 0.
     */
    private long download;
    private long upload;
    private long duration;
    /**
     * mac identifies the client and apMac the AP it is connected to; both are plain strings with
     * no format check here.
     */
    private String mac;
    /**
     * totalTraffic is a field of its own and is not computed from download and upload here, so
     * whoever writes one of them must set the others to match.
     */
    private long totalTraffic;
    private String hostname;
    private String apMac;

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

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public long getTotalTraffic() {
        return totalTraffic;
    }

    public void setTotalTraffic(long totalTraffic) {
        this.totalTraffic = totalTraffic;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getApMac() {
        return apMac;
    }

    public void setApMac(String apMac) {
        this.apMac = apMac;
    }
}
