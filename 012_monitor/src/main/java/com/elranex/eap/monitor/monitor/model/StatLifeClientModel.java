/*
 * Extends the lifetime client statistics with a signal level and a client type, both plain fields
 * that the caller sets.
 */
package com.elranex.eap.monitor.monitor.model;

import com.elranex.eap.domain.eap.StatLifeClient;

public class StatLifeClientModel extends StatLifeClient {
    private int signalLevel;
    private String clientType;

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }
}
