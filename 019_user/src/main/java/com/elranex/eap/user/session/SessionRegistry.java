/*
 * Keeps a static, process-wide map from user name to two copy-on-write sets: that user's session
 * ids and lower-cased permissions. Adding creates a user's entry on demand, while lookups and
 * removals go through existingSessions, which yields an empty set for unknown users instead of
 * creating one. Only keepOnlySession and removeSessionFromAll are synchronized.
 */
package com.elranex.eap.user.session;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of each user's session ids and permissions.
 */
public class SessionRegistry {
    /**
     * The outer key is the user name; the inner keys are only SESSION_ID_KEY and PERMISSION_KEY.
     */
    private static final ConcurrentMap<String, Map<String, Set<String>>> userSessions = new ConcurrentHashMap<>();
    private static final String SESSION_ID_KEY = "sessionId";
    private static final String PERMISSION_KEY = "permission";

    private static Logger logger = LoggerFactory.getLogger(SessionRegistry.class);

    private SessionRegistry() {
    }

    /**
     * Returns the live map itself, so callers' changes alter the registry directly.
     */
    public static ConcurrentMap<String, Map<String, Set<String>>> getUserSessions() {
        return userSessions;
    }

    /**
     * A null user or session is ignored; adding an id already present leaves the set unchanged.
     */
    public static void addSession(String userName, String sessionId) {
        if (userName == null || sessionId == null) {
            return;
        }
        sessionsOf(userName).add(sessionId);
    }

    public static void addPermissions(String userName, Set<String> permissions) {
        if (userName == null || permissions == null || permissions.isEmpty()) {
            return;
        }

        for (String p: permissions) {
            // Stored lower-cased with Locale.ROOT, so "Site_Admin" becomes "site_admin" and names
            // differing only by case collapse into one entry.
            permissionsOf(userName).add(p.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Returns the user's live session set, creating a full entry with both empty sets when the
     * user is absent, or only the session set when just that key is missing.
     */
    private static Set<String> sessionsOf(String userName) {
        Map<String, Set<String>> info = getUserSessions().get(userName);
        if (info == null) {
            info = new ConcurrentHashMap<>();
            CopyOnWriteArraySet<String> sessions = new CopyOnWriteArraySet<>();
            info.put(SESSION_ID_KEY, sessions);
            info.put(PERMISSION_KEY, new CopyOnWriteArraySet<>());
            getUserSessions().put(userName, info);
            return sessions;
        }

        Set<String> sessions = info.get(SESSION_ID_KEY);
        if (sessions == null) {
            sessions = new CopyOnWriteArraySet<>();
            info.put(SESSION_ID_KEY, sessions);
        }

        return sessions;
    }

    /**
     * Mirrors sessionsOf for the permission set, so a newly created user entry always has both
     * keys.
     */
    private static Set<String> permissionsOf(String userName) {
        Map<String, Set<String>> info = getUserSessions().get(userName);
        if (info == null) {
            info = new ConcurrentHashMap<>();
            info.put(SESSION_ID_KEY, new CopyOnWriteArraySet<>());
            CopyOnWriteArraySet<String> permissions = new CopyOnWriteArraySet<>();
            info.put(PERMISSION_KEY, permissions);
            getUserSessions().put(userName, info);
            return permissions;
        }

        Set<String> permissions = info.get(PERMISSION_KEY);
        if (permissions == null) {
            permissions = new CopyOnWriteArraySet<>();
            info.put(PERMISSION_KEY, permissions);
        }

        return permissions;
    }

    /** Get existing only sessions of user */
    private static Set<String> existingSessions(String userName) {
        if (userName == null) {
            return Collections.emptySet();
        }

        // The containsKey check keeps lookups from registering users that were never added.
        if (getUserSessions().containsKey(userName)) {
            return sessionsOf(userName);
        }

        return Collections.emptySet();
    }

    /**
     * Returns the live permission set, or an immutable empty set for null or unknown users; adding
     * to that empty set throws UnsupportedOperationException.
     */
    public static Set<String> getPermissions(String userName) {
        if (userName == null) {
            return Collections.emptySet();
        }

        if (getUserSessions().containsKey(userName)) {
            return permissionsOf(userName);
        }

        return Collections.emptySet();
    }

    public static void removeUser(String userName) {
        if (userName == null) {
            return;
        }
        getUserSessions().remove(userName);
    }

    /** Remove sessionId of the user. */
    public static void removeSession(String userName, String sessionId) {
        if (userName == null || sessionId == null) {
            return;
        }
        // Unknown users get the shared empty set, so the removal does nothing.
        existingSessions(userName).remove(sessionId);
    }

    /** Keep only one sessionId for the same user. */
    public static synchronized void keepOnlySession(String userName, String sessionId) {
        if (userName == null || sessionId == null) {
            return;
        }
        Set<String> sessions = existingSessions(userName);
        // CopyOnWriteArraySet iterates over a snapshot, so removing inside the loop is allowed;
        // {a,b,c} with sessionId b leaves {b}, and an id not in the set leaves it empty.
        for (String s: sessions) {
            if (!sessionId.equals(s)) {
                sessions.remove(s);
            }
        }
    }

    /** Remove session from any user. */
    public static synchronized void removeSessionFromAll(String sessionId) {
        if (sessionId == null) {
            return;
        }

        // Every user is checked, so an id held by several users is removed from all; users left
        // with no sessions stay in the map.
        for (String userName: getUserSessions().keySet()) {
            existingSessions(userName).remove(sessionId);
        }
    }

    /** Find user that has specified sessionId */
    public static String findUserBySession(String sessionId) {
        if (sessionId == null) {
            return null;
        }

        // Returns the first user holding the id in the map's iteration order, or null.
        for (String userName: getUserSessions().keySet()) {
            if (existingSessions(userName).contains(sessionId)) {
                return userName;
            }
        }

        return null;
    }

    /**
     * userName must not be null, since ConcurrentHashMap.containsKey throws NullPointerException
     * on it.
     */
    public static boolean isSessionAbsent(String userName, String sessionId) {
        if (!getUserSessions().containsKey(userName)) {
            return true;
        }

        Set<String> sesIds = existingSessions(userName);
        if (sesIds == null) {
            return true;
        }
        return !sesIds.contains(sessionId);
    }

    public static void logSessions() {
        for (String user: getUserSessions().keySet()) {
            logger.debug("User: " + user);
            Set<String> sessions = existingSessions(user);
            // session ids are credentials, so only their count is logged
            if (!sessions.isEmpty()) {
                logger.debug("Session size: " + sessions.size());
            }
        }
    }
}
