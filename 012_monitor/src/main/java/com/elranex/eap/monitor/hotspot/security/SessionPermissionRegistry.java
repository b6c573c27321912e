/*
 * Keeps in static memory, per user name, a set of session ids and a set of lowercase permission
 * strings, plus a separate map of boolean flags. addSession and addPermissions create a user's
 * entry lazily. The remove and keep methods prune session ids and drop the flag entry keyed by
 * each removed session id. isSessionInvalid and getPermissions read the data back. The sets are
 * CopyOnWriteArraySet, so iteration works on a snapshot while other threads add or remove entries.
 */
package com.elranex.eap.monitor.hotspot.security;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class SessionPermissionRegistry {
    /**
     * Each user's map is created holding both SESSION_KEY and PERMISSION_KEY, each mapped to its
     * own set.
     */
    private static final ConcurrentMap<String, Map<String, Set<String>>> userSessionsMap = new ConcurrentHashMap<>();
    /**
     * Flags are stored under whatever key setUserFlag receives, while the removal methods remove
     * entries by session id.
     */
    private static final ConcurrentMap<String, Boolean> userFlags = new ConcurrentHashMap<>();

    private static final String SESSION_KEY="sessionId";
    private static final String PERMISSION_KEY="permission";

    private SessionPermissionRegistry(){}


    private static Logger logger = LoggerFactory.getLogger(SessionPermissionRegistry.class);

    /**
     * Returns the live map, not a copy, so callers' changes affect the registry.
     */
    public static ConcurrentMap<String, Map<String, Set<String>>> getUserSessions() {
        return userSessionsMap;
    }

    public static void addSession(String user, String session) {
        if (user == null || session == null) {
            return;
        }
        Set<String> sessions = getOrCreateSessions(user);
        sessions.add(session);
    }

    /**
     * Lowercasing with Locale.ROOT keeps the stored form independent of the default locale, for
     * example the Turkish dotless i. A null or empty set returns before any user entry is created.
     */
    public static void addPermissions(String user, Set<String> permissions) {
        if (user == null || permissions==null || permissions.isEmpty()) {
            return;
        }
        Set<String> permissionsSet = getOrCreatePermissions(user);
        for(String permission : permissions) {
            permissionsSet.add(permission.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * An existing user missing a session set gets one added; a new user gets both sets at once, so
     * a later getOrCreatePermissions finds its set already there.
     */
    private static Set<String> getOrCreateSessions(String user){
        Map<String, Set<String>> map = getUserSessions().get(user);
        if (map == null) {
            map = new ConcurrentHashMap<>();
            Set<String> sessions = new CopyOnWriteArraySet<>();
            map.put(SESSION_KEY, sessions);
            map.put(PERMISSION_KEY, new CopyOnWriteArraySet<>());
            getUserSessions().put(user, map);
            return sessions;
        } else {
            Set<String> sessions = map.get(SESSION_KEY);
            if (sessions == null) {
                sessions = new CopyOnWriteArraySet<>();
                map.put(SESSION_KEY, sessions);
            }
            return sessions;
        }
    }

    private static Set<String> getOrCreatePermissions(String user){
        Map<String, Set<String>> map = getUserSessions().get(user);
        if (map == null) {
            map = new ConcurrentHashMap<>();
            map.put(SESSION_KEY, new CopyOnWriteArraySet<>());
            Set<String> permissions = new CopyOnWriteArraySet<>();
            map.put(PERMISSION_KEY, permissions);
            getUserSessions().put(user, map);
            return permissions;
        } else {
            Set<String> permissions = map.get(PERMISSION_KEY);
            if (permissions == null) {
                permissions = new CopyOnWriteArraySet<>();
                map.put(PERMISSION_KEY, permissions);
            }
            return permissions;
        }
    }

    /**
     * Unknown or null users get an immutable empty set instead of a new entry, so lookups and
     * removals do not create one.
     */
    private static Set<String>  findSessions(String user) {
        if (user == null) {
            return Collections.emptySet();
        }

        if (getUserSessions().containsKey(user)) {
            return getOrCreateSessions(user);
        }

        return Collections.emptySet();
    }

    /**
     * For a known user this returns the stored set itself; an unknown user gets an empty set, and
     * no entry is created.
     */
    public static Set<String>  getPermissions(String user) {
        if (user == null) {
            return Collections.emptySet();
        }

        if (getUserSessions().containsKey(user)) {
            return getOrCreatePermissions(user);
        }

        return Collections.emptySet();
    }

    public static void removeUser(String user) {
        if (user == null) {
            return;
        }
        Set<String> sessions = findSessions(user);
        if (!CollectionUtils.isEmpty(sessions)) {

            // Remove the flags of the user's sessions
            for (String session : sessions) {
                userFlags.remove(session);
            }
        }
        getUserSessions().remove(user);

    }

    public static void removeSession(String user, String session) {
        if (user == null || session == null) {
            return;
        }

        Set<String> sessions = findSessions(user);
        sessions.remove(session);
        userFlags.remove(session);
    }

    /**
     * Removing while iterating works because the CopyOnWriteArraySet iterator walks a snapshot.
     * With sessions {a, b, c} and sessionId b, a and c and their flags are removed, leaving {b};
     * if b was not present, the set ends empty.
     */
    public synchronized static void keepOnlySession(String user, String sessionId) {
        if (user == null || sessionId == null) {
            return;
        }

        Set<String> sessions = findSessions(user);
        for (String session : sessions) {
            if (!sessionId.equals(session)) {
                sessions.remove(session);
                userFlags.remove(session);
            }
        }
    }

    /**
     * Clears the id from every user's session set, keeps users whose set becomes empty, then
     * removes the flag once.
     */
    public synchronized static void removeSessionFromAllUsers(String sessionId) {
        if (sessionId == null) {
            return;
        }
        for (String user : getUserSessions().keySet()) {
            Set<String> sessions = findSessions(user);
            sessions.remove(sessionId);
        }

        userFlags.remove(sessionId);
    }
    
    /**
     * A user with no entry counts as invalid; otherwise the session is invalid exactly when it is
     * missing from the user's set.
     */
    public static boolean isSessionInvalid(String user, String session) {
        if(!getUserSessions().containsKey(user)) {
            return true;
        }
        
        Set<String> sessions = findSessions(user);
        if(sessions == null) {
            return true;
        }else {
            return !sessions.contains(session);
        }
    }

    /**
     * Writes each user and their sessions at debug level as "; id1; id2"; a user with no sessions
     * gets only the name line.
     */
    public static void logSessions() {
        for (String user : getUserSessions().keySet()) {
            logger.debug("User: " + user);
            StringBuilder sessionString = new StringBuilder();
            Set<String> sessions = findSessions(user);
            for (String session : sessions) {
                sessionString.append("; ").append(session);
            }
            if (sessionString.length() > 0)
                logger.debug("Session size: " + sessions.size() + ", session: "
                        + sessionString.toString());
        }
    }

    public static void setUserFlag(String user, Boolean flag) {
        userFlags.put(user, flag);
    }

    /**
     * An unset flag reads as false.
     */
    public static boolean isUserFlagged(String user) {
        Boolean flagged = userFlags.get(user);
        if (flagged == null)
            return false;
        else
            return flagged.booleanValue();
    }
}
