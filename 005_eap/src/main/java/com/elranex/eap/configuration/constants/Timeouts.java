/*
 * Fixed integer constants for a poll interval, a thread count and four timeouts, inlined into
 * callers at compile time.
 */
package com.elranex.eap.configuration.constants;

public class Timeouts {
    public static final int pollInterval = 500;
    public static final int threadCount = 8;
    public static final int informTimeout = 501000;
    public static final int sessionTimeout = 1201000;
    public static final int heartbeatTimeout = 1201000;
    public static final int backupTimeout = 6001000;
}
