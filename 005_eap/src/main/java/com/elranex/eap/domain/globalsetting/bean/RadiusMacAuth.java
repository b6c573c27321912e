/*
 * Holds RADIUS MAC authentication settings read from JSON: server address, password, port, an
 * enable flag, a MAC format code and an empty-password flag, with unknown JSON fields skipped. All
 * values are boxed, so absent fields stay null rather than false or 0.
 */
package com.elranex.eap.domain.globalsetting.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RadiusMacAuth {
    private String authServerIp;
    private String authServerPassword;
    private Boolean radiusMacAuthEnable;
    /**
     * An Integer code whose values are not defined in this class; it is stored and returned
     * exactly as given.
     */
    private Integer macFormat;
    /**
     * Kept apart from authServerPassword; this bean does not clear or check the password when the
     * flag is true.
     */
    private Boolean emptyPassword;
    private Integer authServerPort;

    public String getAuthServerIp() {
        return authServerIp;
    }

    public void setAuthServerIp(String authServerIp) {
        this.authServerIp = authServerIp;
    }

    public String getAuthServerPassword() {
        return authServerPassword;
    }

    public void setAuthServerPassword(String authServerPassword) {
        this.authServerPassword = authServerPassword;
    }

    public Boolean getRadiusMacAuthEnable() {
        return radiusMacAuthEnable;
    }

    public void setRadiusMacAuthEnable(Boolean radiusMacAuthEnable) {
        this.radiusMacAuthEnable = radiusMacAuthEnable;
    }

    public Integer getMacFormat() {
        return macFormat;
    }

    public void setMacFormat(Integer macFormat) {
        this.macFormat = macFormat;
    }

    public Boolean getEmptyPassword() {
        return emptyPassword;
    }

    public void setEmptyPassword(Boolean emptyPassword) {
        this.emptyPassword = emptyPassword;
    }

    public Integer getAuthServerPort() {
        return authServerPort;
    }

    public void setAuthServerPort(Integer authServerPort) {
        this.authServerPort = authServerPort;
    }
}
