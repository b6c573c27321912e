/*
 * Groups seven long counters: access points that are connected, disconnected, pending or isolated,
 * plus active guests, active users and alerts. Each value is set through the all-arguments
 * constructor or its own setter.
 */
package com.elranex.eap.domain.eap.bean;

public class GlobalStatInfo {
    /**
     * Every counter is a primitive long, so one that is never set reads 0 rather than null.
     */
    private long connectedAp;
    private long disconnectAp;
    private long pendingAp;
    private long isolatedAp;
    private long activeGuest;
    private long activeUser;
    private long alerts;

    public long getAlerts() {
        return alerts;
    }

    public void setAlerts(long alerts) {
        this.alerts = alerts;
    }

    public long getConnectedAp() {
        return connectedAp;
    }

    public void setConnectedAp(long connectedAp) {
        this.connectedAp = connectedAp;
    }

    public long getDisconnectAp() {
        return disconnectAp;
    }

    public void setDisconnectAp(long disconnectAp) {
        this.disconnectAp = disconnectAp;
    }

    public long getPendingAp() {
        return pendingAp;
    }

    public void setPendingAp(long pendingAp) {
        this.pendingAp = pendingAp;
    }

    public long getActiveGuest() {
        return activeGuest;
    }

    public void setActiveGuest(long activeGuest) {
        this.activeGuest = activeGuest;
    }

    public long getActiveUser() {
        return activeUser;
    }

    public void setActiveUser(long activeUser) {
        this.activeUser = activeUser;
    }

    public GlobalStatInfo() { }

    /**
     * Argument order is connected, disconnected, pending, isolated, guests, users, alerts. The
     * disconnectedAp parameter lands in the disconnectAp field, read back by getDisconnectAp.
     * Because all seven are longs, swapping two arguments still compiles and silently stores the
     * counts in the wrong fields.
     */
    public GlobalStatInfo(long connectedAp, long disconnectedAp, long pendingAp,
            long isolatedAp, long activeGuest, long activeUser, long alerts) {
        super();
        this.connectedAp = connectedAp;
        this.disconnectAp = disconnectedAp;
        this.pendingAp = pendingAp;
        this.isolatedAp = isolatedAp;
        this.activeGuest = activeGuest;
        this.activeUser = activeUser;
        this.alerts = alerts;
    }

    public long getIsolatedAp() {
        return isolatedAp;
    }

    public void setIsolatedAp(long isolatedAp) {
        this.isolatedAp = isolatedAp;
    }
}
