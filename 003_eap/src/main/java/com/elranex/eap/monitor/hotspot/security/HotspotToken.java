/*
 * A username/password token whose type alone routes a login to HotspotRealm, because that realm's
 * supports accepts only this class.
 */
package com.elranex.eap.monitor.hotspot.security;

import org.apache.shiro.authc.UsernamePasswordToken;

public class HotspotToken extends UsernamePasswordToken {
    public HotspotToken(String username, String password) {
        super(username, password);
    }

    public String getRealmName() {
        return "hotspotRealm";
    }
}
