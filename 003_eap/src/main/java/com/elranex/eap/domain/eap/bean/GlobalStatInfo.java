/*
 * Counter snapshot of connected, disconnected and pending access points, active guests, active
 * users and alerts. All are longs that default to 0, and nothing sums or cross-checks the counts.
 */
package com.elranex.eap.domain.eap.bean;

/**
 * GlobalStat Info.
 *
 */
public class GlobalStatInfo {
    private long connectedAp;
    /**
     * The constructor parameter is named disconnectedAp, but this field and its getter and setter
     * use disconnectAp, so the bean property name follows that spelling.
     */
    private long disconnectAp;
    private long pendingAp;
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

    public GlobalStatInfo() {
    }

    /**
     * Arguments map in order to the six fields. For example, (5, 2, 1, 0, 12, 3) gives five
     * connected, two disconnected, one pending, no guests, twelve users and three alerts.
     */
    public GlobalStatInfo(long connectedAp, long disconnectedAp, long pendingAp, long activeGuest, long activeUser, long alerts) {
        this.connectedAp = connectedAp;
        this.disconnectAp = disconnectedAp;
        this.pendingAp = pendingAp;
        this.activeGuest = activeGuest;
        this.activeUser = activeUser;
        this.alerts = alerts;
    }
}
