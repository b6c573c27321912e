/*
 * Holds RADIUS accounting settings under radiusAcct* names and with primitive types, read from
 * JSON with unknown fields skipped. Because the fields are primitives, anything missing from the
 * input becomes false, 0 or 0L, so an unset port cannot be told apart from port 0. The property
 * names differ from RadiusAccounting's, for example radiusAcctPort against accountingServerPort,
 * so copying between the two by matching names does not carry the values over.
 */
package com.elranex.eap.domain.globalsetting.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RadiusAccountingSetting {
    private boolean radiusAcctEnable;
    private String radiusAcctServerIp;
    private String radiusAcctPassword;
    private int radiusAcctPort;
    /**
     * A long here, where RadiusAccounting uses Integer, so a value above Integer.MAX_VALUE fits
     * here but not there.
     */
    private long interimUpdateInterval;
    private boolean interimUpdateEnable;

    public boolean isRadiusAcctEnable() {
        return radiusAcctEnable;
    }

    public void setRadiusAcctEnable(boolean radiusAcctEnable) {
        this.radiusAcctEnable = radiusAcctEnable;
    }

    public String getRadiusAcctServerIp() {
        return radiusAcctServerIp;
    }

    public void setRadiusAcctServerIp(String radiusAcctServerIp) {
        this.radiusAcctServerIp = radiusAcctServerIp;
    }

    public String getRadiusAcctPassword() {
        return radiusAcctPassword;
    }

    public void setRadiusAcctPassword(String radiusAcctPassword) {
        this.radiusAcctPassword = radiusAcctPassword;
    }

    public int getRadiusAcctPort() {
        return radiusAcctPort;
    }

    public void setRadiusAcctPort(int radiusAcctPort) {
        this.radiusAcctPort = radiusAcctPort;
    }

    public long getInterimUpdateInterval() {
        return interimUpdateInterval;
    }

    public void setInterimUpdateInterval(long interimUpdateInterval) {
        this.interimUpdateInterval = interimUpdateInterval;
    }

    /**
     * isInterimUpdateEnable and getInterimUpdateEnable both return the same primitive field.
     */
    public boolean isInterimUpdateEnable() {
        return interimUpdateEnable;
    }

    public boolean getInterimUpdateEnable() {
        return interimUpdateEnable;
    }

    public void setInterimUpdateEnable(boolean interimUpdateEnable) {
        this.interimUpdateEnable = interimUpdateEnable;
    }
}
