package com.elranex.eap.user.permission;

import java.util.Locale;

/**
 * A permission a user's role must grant to call an operation. Its name is the lowercased
 * permission name as kept in a role's permissions and in the user's session.
 */
public enum UserAccessLevel {

    /** Manages the sites' settings. */
    ADMIN,

    /** Manages the controller itself: sites, users, cloud access and the cloud key. */
    CONTROLLER_ADMIN;

    /**
     * Lowercased, as the permission names of {@link UserPermissionService#getOperations(String)}.
     */
    public String getName() {
        // Locale.ROOT gives the same result under every default locale, e.g. "CONTROLLER_ADMIN"
        // gives "controller_admin" even under Turkish rules.
        return name().toLowerCase(Locale.ROOT);
    }
}
