package com.elranex.eap.ui.discoveryutility.util;

import java.util.Date;

/**
 * A single log entry.
 *
 */
public class LogEntry {
    /**
     * The log item's index.
     */
    public int sequence;

    /**
     * The source from where the log entry originated.
     */
    public String source;

    /**
     * The timestamp of the entry.
     */
    public Date timestamp;

    /**
     * The log level of the entry.
     */
    public LogLevel level;

    /**
     * The message.
     */
    public String message;
    
}
