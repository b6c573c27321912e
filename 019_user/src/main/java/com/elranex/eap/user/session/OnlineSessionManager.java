package com.elranex.eap.user.session;

/**
 * Login sessions of controller users, as the web login and its filters see them. The state is
 * kept in {@link UserSessions}, so a user removed there is logged out here too.
 */
public class OnlineSessionManager {

    private OnlineSessionManager() {
    }

    /**
     * Records the session as logged in for the user.
     */
    public static void setSession(String userName, String sessionId) {
        UserSessions.addSession(userName, sessionId);
    }

    /**
     * True when the session is not (or no longer) held by the user, for example after the user
     * was deleted or the password or role changed.
     */
    public static boolean isLoggedOut(String userName, String sessionId) {
        return UserSessions.isNotPermitted(userName, sessionId);
    }

    /**
     * Null arguments or an unknown user leave the state unchanged.
     */
    public static void removeSession(String userName, String sessionId) {
        UserSessions.removeSession(userName, sessionId);
    }

    /**
     * Removes the session from whichever user holds it.
     */
    public static void removeSessionById(String sessionId) {
        // The users' entries, permissions included, stay even when their last session is gone.
        UserSessions.removeSessionEverywhere(sessionId);
    }

    /**
     * The user holding the session, or null.
     */
    public static String getSessionUser(String sessionId) {
        // Scans every user, so the cost grows with the number of users held.
        return UserSessions.findUserBySession(sessionId);
    }
}
