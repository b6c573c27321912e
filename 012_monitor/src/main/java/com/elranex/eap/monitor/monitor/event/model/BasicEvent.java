/*
 * Mutable event holding the key, level, message, time and AP MAC that an eventer's write call
 * received. Its type is derived from the key on every call, so setKey also changes which handlers
 * dispatch picks.
 */
package com.elranex.eap.monitor.monitor.event.model;

import java.util.Date;

public class BasicEvent extends AbstractEvent {

    private String key;
    private String level;
    private String message;
    private Date time;
    private String apMac;

    /**
     * The shorter constructors leave the level, AP MAC and time null.
     */
    public BasicEvent(String key, String message) {
        this(key, message, null, null, null);
    }

    public BasicEvent(String key, String message, String level) {
        this(key, message, level, null, null);
    }

    /**
     * Parameters come in the order key, message, level, apMac, datetime, unlike EventSink.write.
     */
    public BasicEvent(String key, String message, String level, String apMac, Date datetime) {
        super();
        this.key = key;
        this.message = message;
        this.level = level;
        this.apMac = apMac;
        this.time = datetime;
    }

    @Override
    public String getLevel() {
        return level;
    }

    @Override
    public String getType() {
        // Example: LOG_ap_reboot splits into LOG, ap and reboot, giving the type LOG. A key with
        // no underscore yields the whole key. A null key throws NullPointerException here.
        return key.split("_")[0];
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Date getTime() {
        return time;
    }

    @Override
    public String getApMac() {
        return apMac;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setApMac(String apMac) {
        this.apMac = apMac;
    }

    @Override
    public String toString() {
        // This text is what the debug lines in EventDispatcher and DispatchingEventer print.
        final StringBuilder sb = new StringBuilder("EventerEvent{");
        sb.append(", key='").append(key).append('\'');
        sb.append(", level='").append(level).append('\'');
        sb.append(", message='").append(message).append('\'');
        sb.append(", apMac='").append(apMac).append('\'');
        sb.append(", datetime=").append(time);
        sb.append('}');
        return sb.toString();
    }
}
