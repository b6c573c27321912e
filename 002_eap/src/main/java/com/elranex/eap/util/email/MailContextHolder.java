/*
 * Holds the one MailContextImpl, created when this class is first loaded.
 */
package com.elranex.eap.util.email;

class MailContextHolder {
    private MailContextHolder() {
    }

    static MailContext instance = new MailContextImpl();
}
