package com.elranex.eap.util;

/**
 * Times (System.nanoTime values) of one AP request: when its inform came in, when its events
 * were checked, and when its data were written to the cache.
 */
public class RequestTiming {

    private long informTime;

    /**
     * eventTime and writeTime stay 0 until set. Being nanoTime values, they only mean something as
     * differences, such as writeTime − informTime.
     */
    private long eventTime;

    private long writeTime;

    public RequestTiming(long informTime) {
        this.informTime = informTime;
    }

    public long getInformTime() {
        return informTime;
    }

    public void setInformTime(long informTime) {
        this.informTime = informTime;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public long getWriteTime() {
        return writeTime;
    }

    public void setWriteTime(long writeTime) {
        this.writeTime = writeTime;
    }
}
