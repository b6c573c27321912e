/*
 * Maps one log entry to a document in the logInfo collection: an id, type, AP MAC, site, time,
 * level, key and the log text. It only holds data, and every accessor passes values through
 * unchanged, nulls included; Jackson ignores unknown properties when reading it.
 */
package com.elranex.eap.domain.eap;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One log entry reported by an AP or written by the controller.
 * Stored in the "logInfo" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "logInfo")
public class LogInfo {
    /**
     * MongoDB _id of the entry; null on a new object until Spring Data assigns one when it is
     * first saved.
     */
    @Id
    private String id;
    /**
     * type and level are free strings; nothing in this class limits them to a fixed set of values.
     */
    private String type;
    private String apMac;
    private String site;
    private Date time;
    private String level;
    private String key;
    private String logContent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApMac() {
        return apMac;
    }

    public void setApMac(String apMac) {
        this.apMac = apMac;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }
}
