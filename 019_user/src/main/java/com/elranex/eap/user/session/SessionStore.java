package com.elranex.eap.user.session;

import com.elranex.eap.user.b.UserSessions;

/**
 * Session-to-user records as a restore rebuilds them. The state is kept in {@link UserSessions}.
 */
public class SessionStore {

    private SessionStore() {
    }

    /**
     * The user holding the session, or null.
     */
    public static String getSessionUser(String sessionId) {
        return UserSessions.findUserBySession(sessionId);
    }

    /**
     * Keeps the session as the only one left: its user keeps only this session, and every other
     * user is dropped.
     */
    public static void detachSessionUser(String sessionId) {
        UserSessions.keepOnlySessionEverywhere(sessionId);
    }

    /**
     * Removes the session from whichever user holds it.
     */
    public static void removeSession(String sessionId) {
        UserSessions.removeSessionEverywhere(sessionId);
    }
}
