/*
 * Tracks in memory, per user name, that user's session ids and a set of lower-cased permission
 * strings. Each user's entry is a two-entry map keyed "sessionId" and "permission", held in a
 * static concurrent map. Writers create an entry on first use through sessionSet or permissionSet,
 * while lookups go through sessionSetIfExists or getPermissions, so an unknown user yields an
 * empty set and no entry is created. Copy-on-write sets let the loops remove ids while iterating,
 * and several pruning operations are synchronized on the class.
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

public class UserSessions {
    /**
     * The map is handed out live by getSessionMap, so callers can change it directly.
     */
    private static final ConcurrentMap<String, Map<String, Set<String>>> SESSIONS = new ConcurrentHashMap();
    private static final String SESSION_ID_KEY = "sessionId";
    private static final String PERMISSION_KEY = "permission";
    private static Logger LOG = LoggerFactory.getLogger(UserSessions.class);

    /**
     * Only static members; no instances are made.
     */
    private UserSessions() {
    }

    public static ConcurrentMap<String, Map<String, Set<String>>> getSessionMap() {
        return SESSIONS;
    }

    public static void addSession(String userName, String sessionId) {
        if (null == userName || null == sessionId) {
            return;
        }

        // A null name or id is ignored, and a repeated id is stored once.
        sessionSet(userName).add(sessionId);
    }

    public static void addPermissions(String userName, Set<String> permissions) {
        if (null == userName || null == permissions || permissions.isEmpty()) {
            return;
        }
        // Each permission is lower-cased with the root locale before storing, so User:Edit and
        // user:edit collapse to one entry.
        for (Object permission : permissions) {
            Set permsSet = permissionSet(userName);
            permsSet.add(((String) permission).toLowerCase(Locale.ROOT));
        }
    }

    /**
     * When the user has no entry, creates one holding both sets (the permission set empty) and
     * returns the live session set. An entry lacking a session set gets one added.
     */
    private static Set<String> sessionSet(String userName) {
        Map<String, Set<String>> map = getSessionMap().get(userName);
        if (map == null) {
            map = new ConcurrentHashMap();
            CopyOnWriteArraySet<String> sessionIdSet = new CopyOnWriteArraySet<>();
            map.put("sessionId", sessionIdSet);
            map.put("permission", new CopyOnWriteArraySet<>());
            getSessionMap().put(userName, map);
            return sessionIdSet;
        } else {
            Set sessionIdSet = map.get("sessionId");
            if (sessionIdSet == null) {
                sessionIdSet = new CopyOnWriteArraySet();
                map.put("sessionId", sessionIdSet);
            }
            return sessionIdSet;
        }
    }

    /**
     * Mirrors sessionSet for the permission set; either path leaves a complete two-set entry
     * behind.
     */
    private static Set<String> permissionSet(String userName) {
        Map<String, Set<String>> map = getSessionMap().get(userName);
        if (map == null) {
            map = new ConcurrentHashMap();
            map.put("sessionId", new CopyOnWriteArraySet());
            CopyOnWriteArraySet<String> permsSet = new CopyOnWriteArraySet();
            map.put("permission", permsSet);
            getSessionMap().put(userName, map);
            return permsSet;
        } else {
            Set permsSet = map.get("permission");
            if (permsSet == null) {
                permsSet = new CopyOnWriteArraySet();
                map.put("permission", permsSet);
            }
            return permsSet;
        }
    }

    /**
     * Returns the live set for known users and an immutable empty set otherwise. Removing from
     * that empty set does nothing, which removeSession relies on.
     */
    private static Set<String> sessionSetIfExists(String userName) {
        if (null == userName) {
            return Collections.emptySet();
        }
        if (getSessionMap().containsKey(userName)) {
            return sessionSet(userName);
        }
        return Collections.emptySet();

    }

    /**
     * For known users the returned set is live, so later addPermissions calls show up in it; null
     * or unknown users get an immutable empty set.
     */
    public static Set<String> getPermissions(String userName) {
        if (null == userName) {
            return Collections.emptySet();
        }
        if (getSessionMap().containsKey(userName)) {
            return permissionSet(userName);
        }
        return Collections.emptySet();
    }

    /**
     * Drops the user's sessions and permissions together.
     */
    public static void removeUser(String userName) {
        if (null == userName) {
            return;
        }
        getSessionMap().remove(userName);
    }

    public static void removeSession(String userName, String sessionId) {
        if (null == userName || null == sessionId) {
            return;
        }
        Set sessionIdSet = sessionSetIfExists(userName);
        sessionIdSet.remove(sessionId);
    }

    public static synchronized void keepOnlySession(String userName, String sessionId) {
        if (null == userName || null == sessionId) {
            return;
        }
        Set<String> sessionIdSet = sessionSetIfExists(userName);
        // The copy-on-write iterator walks a snapshot, so removing inside the loop is allowed. If
        // sessionId is absent, every session of the user goes: {a,b} keeping c leaves {}.
        for (String id : sessionIdSet) {
            if (sessionId.equals(id)) {
                continue;
            }
            sessionIdSet.remove(id);
        }
    }

    public static synchronized void removeSessionEverywhere(String sessionId) {
        if (null == sessionId) {
            return;
        }
        // Removes the id from every user's set; users left with no sessions keep their entry and
        // permissions.
        for (String userName : getSessionMap().keySet()) {
            Set sets = sessionSetIfExists(userName);
            sets.remove(sessionId);
        }
    }

    public static String findUserBySession(String sessionId) {
        if (null == sessionId) {
            return null;
        }
        // A linear scan that returns the first user, in key-set order, whose set contains the id.
        for (String userName : getSessionMap().keySet()) {
            Set sessionIdSet = sessionSetIfExists(userName);
            if (sessionIdSet.contains(sessionId))
                return userName;
        }
        return null;
    }

    public static boolean isNotPermitted(String userName, String permission) {
        if (!getSessionMap().containsKey(userName)) {
            return true;
        }
        Set sessionIdSet = sessionSetIfExists(userName);
        if (sessionIdSet == null) {
            return true;
        }
        return !sessionIdSet.contains(permission);
    }

    public static void logSessions() {
        for (String userName : getSessionMap().keySet()) {
            LOG.debug("User: " + userName);
            StringBuilder sb = new StringBuilder();
            Set<String> sessionIdSet = sessionSetIfExists(userName);
            for (String id : sessionIdSet) {
                sb.append("; " + id);
            }
            // Users with no sessions log only their name line.
            if (sb.length() > 0) {
                LOG.debug("Session size: " + sessionIdSet.size() + ", session: " + sb.toString());
            }
        }
    }

    public static synchronized void clear() {
        // Empties the whole map, permissions included.
        SESSIONS.clear();
    }

    public static void keepOnlySessionEverywhere(String sessionId) {
        if (null == sessionId) {
            return;
        }

        // Users whose set lacks sessionId are removed entirely, permissions included, while users
        // holding it keep only that id. For example, alice {s1,s2} and bob {s3} with s1 leave
        // alice {s1} and no bob.
        for (String userName : SESSIONS.keySet()) {
            Set set = sessionSetIfExists(userName);
            if (set.contains(sessionId)) {
                for (Object sid : set) {
                    if (sessionId.equals(sid)) {
                        continue;
                    }
                    set.remove(sid);
                }
            } else {
                SESSIONS.remove(userName);
            }
        }
    }
}
