/*
 * Holds the single SessionRegistry, created when this class is first initialized.
 */
package com.elranex.eap.net.session;

class SessionRegistryHolder {
    private SessionRegistryHolder() {
    }

    static SessionRegistry instance = new SessionRegistry();
}
