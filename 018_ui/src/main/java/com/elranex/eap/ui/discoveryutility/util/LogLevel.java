package com.elranex.eap.ui.discoveryutility.util;

/**
 * Severity of a {@link LogEntry}.
 */
public enum LogLevel {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes any comparison made by
     * ordinal.
     */
    DEBUG,
    INFO,
    WARN,
    ERROR
}
