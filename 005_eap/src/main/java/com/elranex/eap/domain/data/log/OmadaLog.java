/*
 * A MongoDB document for one log record, mapped by Spring Data with id as its key. Jackson ignores
 * unknown properties when reading it from JSON, so extra fields do not make the read fail. Every
 * field is a plain property with no checks: level, module and type are free strings, and time is a
 * java.util.Date.
 */
package com.elranex.eap.domain.data.log;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One controller log record (an event rendered to text), as written by OmadaLogWriter; read
 * marks it seen in the UI, sendEmail that it was mailed.
 * Stored in the "omadaLog" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "omadaLog")
public class OmadaLog {
    @Id
    private String id;
    private String content;
    private String level;
    private String module;
    private String type;
    private Date time;
    /**
     * site and operator are plain strings; the bean does not check them against any site or user.
     */
    private String site;
    private String operator;
    /**
     * Primitives, so a new record starts unread and not mailed, and a stored document lacking
     * these fields reads back as false.
     */
    private boolean read;
    private boolean sendEmail;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSendEmail() {
        return sendEmail;
    }

    public void setSendEmail(boolean sendEmail) {
        this.sendEmail = sendEmail;
    }
}
