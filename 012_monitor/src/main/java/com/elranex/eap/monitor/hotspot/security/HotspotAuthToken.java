/*
 * Shiro username and password token whose type marks a login for HotspotRealm, which accepts only
 * this class.
 */
package com.elranex.eap.monitor.hotspot.security;

import org.apache.shiro.authc.UsernamePasswordToken;

public class HotspotAuthToken extends UsernamePasswordToken {
    public HotspotAuthToken(String username, String password) {
        super(username, password);
    }

    public String getRealmName() {
        return "hotspotRealm";
    }
}
