/*
 * Carries a child AP's mac, an action code, and the login name and password sent with it. It is
 * bound to JSON with nulls omitted.
 */
package com.elranex.eap.domain.mesh.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigChildAP {
    private String mac;
    /**
     * Primitive, so an unset action is sent as 0. The codes are not defined here.
     */
    private int action;
    private String username;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Encoded before sending (the child's adopt password).
     */
    private String password;

    /**
     * Returns the value exactly as it was set; this class does no encoding itself.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
