/*
 * Maps one past client session to a document in the clientHistory collection, holding its site,
 * client MAC, traffic counters, duration and last-seen value. It carries only data and accessor
 * pairs with no checks, and Jackson skips unknown properties when reading it.
 */
package com.elranex.eap.domain.eap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A past client session: its traffic and duration and when it was last seen.
 * Stored in the "clientHistory" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "clientHistory")
public class ClientHistory {
    @Id
    private String id;
    private String site;
    /**
     * download, upload and duration are primitive longs, so a missing value reads as 0 rather than
     * null; their units are not fixed here.
     */
    private long download;
    private long upload;
    private long duration;
    /**
     * Unlike the counters, lastSeen is a boxed Long, so getLastSeen returns null when it was never
     * set, and unboxing that null into a long throws NullPointerException.
     */
    private Long lastSeen;
    private String clientMac;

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

    public Long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getClientMac() {
        return clientMac;
    }

    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
    }
}
