package com.elranex.eap.user.common;

import java.util.Locale;

/**
 * Levels of user access.
 */
public enum AccessLevel {
    /** Administrator access */
    ADMIN,
    /** Write access */
    WRITE,
    /** Read access */
    READ;

    /**
     * Uses Locale.ROOT so the lowercase name is the same whatever the default locale.
     */
    public String toLowerName() {
        return this.toString().toLowerCase(Locale.ROOT);
    }
}
