/*
 * Records the wall-clock millisecond time at construction, which the connection registry uses as
 * an entry's start or last-refresh time.
 */
package com.elranex.eap.net.session;

public class TimestampHolder {
    private final long timestamp;

    public TimestampHolder() {
        this.timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }
}
