/*
 * Holds one site alert, which Spring Data maps to a document in the alertInfo collection and which
 * Jackson reads while skipping unknown properties. There is no logic: every field has a plain
 * getter and setter pair, so any value, null included, is stored and returned exactly as given.
 */
package com.elranex.eap.domain.eap;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One alert of a site; archived alerts stay stored but are no longer listed as new.
 * Stored in the "alertInfo" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "alertInfo")
public class AlertInfo {
    /**
     * The document's MongoDB _id; it stays null on a new object until Spring Data fills it when
     * the object is first saved.
     */
    @Id
    private String id;
    private String site;
    private String key;
    private String msg;
    private Date time;
    private String apMac;
    private String model;
    /**
     * A primitive boolean, so an alert read from a document that lacks this field comes back as
     * not archived (false).
     */
    private boolean archived;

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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getApMac() {
        return apMac;
    }

    public void setApMac(String apMac) {
        this.apMac = apMac;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}
