package com.elranex.eap.user.login;

import com.elranex.eap.user.b.UserSessions;

/**
 * Login checks on the sessions kept in {@link UserSessions}.
 */
public class UserLoginCacheUtils {

    private UserLoginCacheUtils() {
    }

    /**
     * True when the user does not hold the session.
     */
    public static boolean isSessionInvalid(String userName, String sessionId) {
        return UserSessions.isNotPermitted(userName, sessionId);
    }
}
