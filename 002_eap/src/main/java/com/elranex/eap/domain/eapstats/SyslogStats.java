/*
 * Binds one log entry from an AP to JSON. All four fields are plain strings copied as received,
 * and null ones are left out on output.
 */
package com.elranex.eap.domain.eapstats;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One log line as an AP reports it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyslogStats {
    private String logContent;
    /**
     * Time and level are kept as text. Nothing here parses a timestamp or orders levels, so
     * sorting or filtering must convert them first.
     */
    private String time;
    private String level;
    private String type;

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
