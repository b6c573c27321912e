package com.elranex.eap.model;

/**
 * A numeric state and the time it was set; this class neither sets nor checks the timestamp.
 */
public class TimedState {
    private int state;
    /**
     * This class does not fix the timestamp's unit. The caller decides it.
     */
    private long timestamp;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
