package com.elranex.eap.user.session;

/**
 * Read-only checks on the login sessions kept in {@link UserSessions}.
 */
public class LoginStateChecker {

    private LoginStateChecker() {
    }

    /**
     * Both checks ask the same call, so exactly one of them is true for any user and session.
     */
    public static boolean isLoggedIn(String userName, String sessionId) {
        return !UserSessions.isNotPermitted(userName, sessionId);
    }

    public static boolean isLoggedOut(String userName, String sessionId) {
        return UserSessions.isNotPermitted(userName, sessionId);
    }
}
