/*
 * Keeps an in-memory, process-wide record of which session ids belong to each user, plus a refresh
 * flag per session. Both maps are static and shared by all callers. setSession and setNeedRefresh
 * add entries, and the removal methods drop a session's flag together with its membership.
 * isLoggedOut answers from membership alone, so a session counts as logged out once any removal
 * method has taken its id out.
 */
package com.elranex.eap.monitor.hotspot.security;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/***
 * 所有request的session信息都会放在session context map里面（方便对user和session进行操作）
 */
public class HotspotSessionManager {

    /**
     * Maps a user name to that user's session ids; the sets are CopyOnWriteArraySet, so a set may
     * be iterated while being modified, with the loop seeing a snapshot.
     */
    private static final ConcurrentMap<String, Set<String>> sessionContext = new ConcurrentHashMap<String, Set<String>>();
    /**
     * Maps a session id to its refresh flag; an absent entry reads as false.
     */
    private static final ConcurrentMap<String, Boolean> sessionRefresh = new ConcurrentHashMap<String, Boolean>();

    private static Logger LOG = LoggerFactory.getLogger(HotspotSessionManager.class);

    private HotspotSessionManager() {
    }

    public static ConcurrentMap<String, Set<String>> getSessionContext() {
        return sessionContext;
    }

    /**
     * A null user or id is ignored rather than stored; adding the same id twice keeps one entry.
     */
    public static void setSession(String user, String sessionId) {
        if (user == null || sessionId == null) {
            return;
        }

        Set<String> sessions = getSessionsLazy(user);
        sessions.add(sessionId);
    }

    private static Set<String> getSessionsLazy(String user) {
        Set<String> sessions = getSessionContext().get(user);

        if (sessions == null) {
            sessions = new CopyOnWriteArraySet<String>();
            getSessionContext().put(user, sessions);
        }

        return sessions;
    }

    /**
     * Flags are cleared before the user's entry is dropped, because afterwards those session ids
     * are no longer reachable from here.
     */
    public static void removeSession(String user) {
        if (user == null) {
            return;
        }
        // remove session
        Set<String> sessions = getSessionContext().get(user);
        // remove refresh
        if (!CollectionUtils.isEmpty(sessions)) {
            for (String s : sessions) {
                sessionRefresh.remove(s);
            }
        }

        getSessionContext().remove(user);
    }

    /**
     * The user's entry stays even when its set becomes empty, so isLoggedOut then answers from the
     * set rather than the key; the flag is cleared even if the user is unknown.
     */
    public static void removeSession(String user, String sessionId) {
        if (user == null || sessionId == null) {
            return;
        }

        Set<String> sessions = getSessionContext().get(user);
        if (sessions != null) {
            sessions.remove(sessionId);
        }
        sessionRefresh.remove(sessionId);
    }

    /**
     * Example: with sessions {a, b, c} and sessionID b, the set becomes {b}, and a and c also lose
     * their refresh flags. If b was not in the set, the set ends up empty.
     */
    public static synchronized void removeAllButThis(String user, String sessionID) {
        if (user == null || sessionID == null) {
            return;
        }
        Set<String> sessions = getSessionContext().get(user);
        if (sessions == null) {
            return;
        }
        for (String s : sessions) {
            if (!sessionID.equals(s)) {
                sessions.remove(s);
                sessionRefresh.remove(s);
            }
        }

    }

    /**
     * Scans the users and stops at the first set holding the id, so only that set loses it; the
     * final flag removal covers ids not found in any set.
     */
    public static synchronized void removeSessionById(String sessionId) {
        if (sessionId == null) {
            return;
        }

        Map<String, Set<String>> sessionMap = getSessionContext();
        for (Map.Entry<String, Set<String>> entry : sessionMap.entrySet()) {
            Set<String> sessionSet = entry.getValue();
            for (String s : sessionSet) {
                if (s.equals(sessionId)) {
                    sessionSet.remove(s);
                    sessionRefresh.remove(sessionId);
                    return;
                }
            }
        }

        // remove refresh
        sessionRefresh.remove(sessionId);
    }

    /**
     * Reads membership only; refresh flags play no part.
     */
    public static boolean isLoggedOut(String user, String sessionId) {
        if (!getSessionContext().containsKey(user)) {
            return true;
        }

        Set<String> sessions = getSessionContext().get(user);
        if (sessions == null) {
            return true;
        }

        return !sessions.contains(sessionId);
    }

    /**
     * Logs each user and joins its ids with a leading separator, so ids a and b log as "; a; b".
     */
    public static void printOnlineSession() {
        Map<String, Set<String>> sessionMap = getSessionContext();
        for (Map.Entry<String, Set<String>> entry : sessionMap.entrySet()) {
            LOG.debug("User: " + entry.getKey());

            String temp = "";
            for (String s : entry.getValue()) {
                temp += "; " + s;
            }

            if (temp != null) {
                LOG.debug("Session size: " + entry.getValue().size() + ", session: " + temp);
            }
        }
    }

    public static void setNeedRefresh(String sessionId, Boolean needRefresh) {
        sessionRefresh.put(sessionId, needRefresh);
    }

    /**
     * Unboxes a stored flag; no entry, as after any removal, yields false.
     */
    public static boolean getNeedRefresh(String sessionId) {
        Boolean refresh = sessionRefresh.get(sessionId);
        if (refresh == null) {
            return false;
        } else {
            return refresh;
        }
    }

    /**
     * The operations a logged-in hotspot operator may call: the permissions of the operator's
     * role, stored lowercased at login in {@link SessionPermissionRegistry}. Empty for an unknown
     * or null operator.
     */
    public static Set<String> getOperations(String operatorName) {
        return SessionPermissionRegistry.getPermissions(operatorName);
    }
}
