/*
 * Shared mail state. getInstance gives every caller the same object from MailContextHolder, so a
 * server set by one caller replaces it for all of them. It keeps the current MailServer and a
 * connected flag that only setConnected changes.
 */
package com.elranex.eap.util.email;

import com.elranex.eap.domain.email.MailServer;

public class MailContextImpl implements MailContext {

    private MailServer server;
    private boolean connected;
    /**
     * Instances are obtained through {@link #getInstance()}.
     */
    MailContextImpl() {
    }

    public static MailContext getInstance() {
        return MailContextHolder.instance;
    }

    @Override
    public MailServer getServer() {
        return this.server;
    }

    @Override
    public void setServer(MailServer server) {
        this.server = server;
    }

    @Override
    public boolean validateServer(MailServer server) {
        return false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
