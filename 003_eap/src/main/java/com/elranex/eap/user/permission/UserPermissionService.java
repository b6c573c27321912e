package com.elranex.eap.user.permission;

import com.elranex.eap.user.session.UserSessions;

import java.util.Set;

/**
 * The operations a logged-in user may call, as kept in {@link UserSessions}.
 */
public class UserPermissionService {

    /**
     * Only static methods; never instantiated.
     */
    private UserPermissionService() {
    }

    /**
     * Lowercased permission names; empty for an unknown or null user.
     */
    public static Set<String> getOperations(String userName) {
        return UserSessions.getPermissions(userName);
    }
}
