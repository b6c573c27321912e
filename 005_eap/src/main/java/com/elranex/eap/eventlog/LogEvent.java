/*
 * Mutable record of one occurrence of an EventType: the site, an optional operator and time, the
 * positional params for the type's template, and a lazily created map of extra attributes. The
 * three constructors differ only in how many of site, operator and time they set, and the rest
 * stay null; OmadaLogWriter uses the current time when time is null. Params keep the array that
 * was passed in, so later writes to that array, as LogEventRegistry's handlers make, change the
 * text that gets formatted.
 */
package com.elranex.eap.eventlog;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.springframework.util.CollectionUtils;

public class LogEvent {
    private String site;
    private String operator;
    private Date time;

    private EventType eventType;
    private Object[] params;
    /**
     * Null until the first putAttribute. Readers must treat null as empty, which getAttribute
     * does.
     */
    private Map<String, Object> attributes;

    public LogEvent(String site, EventType eventType, Object... params) {
        this.site = site;
        this.eventType = eventType;
        this.params = params;
    }

    public LogEvent(String site, String operator, EventType eventType, Object... params) {
        this.site = site;
        this.operator = operator;
        this.eventType = eventType;
        this.params = params;
    }

    public LogEvent(String site, String operator, Date time, EventType eventType, Object... params) {
        this.site = site;
        this.operator = operator;
        this.time = time;
        this.eventType = eventType;
        this.params = params;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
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

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    /**
     * Returns null both for a missing key and when no attribute was ever set.
     */
    public Object getAttribute(String key) {
        if (attributes == null) {
            return null;
        }

        return attributes.get(key);
    }

    /**
     * A null key is ignored silently. In the ConcurrentHashMap created here, a null value throws
     * NullPointerException. Returns this so calls can be chained.
     */
    public LogEvent putAttribute(String key, Object value) {
        if (key == null) {
            return this;
        }

        if (this.attributes == null) {
            this.attributes = new ConcurrentHashMap<>();
        }

        this.attributes.put(key, value);
        return this;
    }

    public LogEvent removeAttribute(String key) {
        // Does nothing for a null key or a missing or empty map.
        if (key != null && !CollectionUtils.isEmpty(this.attributes)) {
            attributes.remove(key);
        }

        return this;
    }

    @Override
    public String toString() {
        // Lists every field by reflection, including the params array and the attributes.
        return ReflectionToStringBuilder.toString(this);
    }
}
