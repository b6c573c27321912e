/*
 * Mutable pair of an active flag and a long timestamp; a new instance starts as false and 0.
 */
package com.elranex.eap.model;

public class TimedFlag {
    private boolean active;
    private long timestamp;

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
