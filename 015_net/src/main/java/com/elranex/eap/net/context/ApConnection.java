package com.elranex.eap.net.context;

/**
 * Immutable refresh stamp; a connection is refreshed by replacing it with a new instance.
 */
public class ApConnection {
    private final long lastRefreshTime;

    public ApConnection() {
        this.lastRefreshTime = System.currentTimeMillis();
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }
}
