/*
 * Holds RADIUS accounting settings read from JSON: server address, password, port, interim update
 * interval and two enable flags, with unknown JSON fields skipped. All values are boxed, so a
 * field absent from the input stays null, which callers can tell apart from false or 0. The
 * interim update flag has two getters that return the same field.
 */
package com.elranex.eap.domain.globalsetting.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RadiusAccounting {
    private String accountingServerIp;
    private String accountingServerPassword;
    private Integer accountingServerPort;
    private Integer interimUpdateInterval;
    /**
     * The enable flags gate nothing in this class; the server fields keep their values whether a
     * flag is true, false or null.
     */
    private Boolean radiusAccountingEnable;
    private Boolean interimUpdateEnable;

    public String getAccountingServerIp() {
        return accountingServerIp;
    }

    public void setAccountingServerIp(String accountingServerIp) {
        this.accountingServerIp = accountingServerIp;
    }

    public String getAccountingServerPassword() {
        return accountingServerPassword;
    }

    public void setAccountingServerPassword(String accountingServerPassword) {
        this.accountingServerPassword = accountingServerPassword;
    }

    public Integer getAccountingServerPort() {
        return accountingServerPort;
    }

    public void setAccountingServerPort(Integer accountingServerPort) {
        this.accountingServerPort = accountingServerPort;
    }

    public Integer getInterimUpdateInterval() {
        return interimUpdateInterval;
    }

    public void setInterimUpdateInterval(Integer interimUpdateInterval) {
        this.interimUpdateInterval = interimUpdateInterval;
    }

    public Boolean getRadiusAccountingEnable() {
        return radiusAccountingEnable;
    }

    public void setRadiusAccountingEnable(Boolean radiusAccountingEnable) {
        this.radiusAccountingEnable = radiusAccountingEnable;
    }

    /**
     * Returns the same field as getInterimUpdateEnable, null included.
     */
    public Boolean isInterimUpdateEnable() {
        return interimUpdateEnable;
    }

    public Boolean getInterimUpdateEnable() {
        return interimUpdateEnable;
    }

    public void setInterimUpdateEnable(Boolean interimUpdateEnable) {
        this.interimUpdateEnable = interimUpdateEnable;
    }
}
