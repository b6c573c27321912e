package com.elranex.eap.monitor.cloud.clouduser.session;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sessions of cloud users reaching the controller through the cloud proxy: each session id is
 * bound to the (plain) account id that logged in with it and to the site it works on. A session
 * unused for 30 minutes, the length of a local web session, has expired.
 */
public final class CloudUserSessionUtil {

    /**
     * 30 × 60 × 1000 = 1 800 000 ms.
     */
    private static final long SESSION_TIMEOUT_MILLIS = 30L * 60L * 1000L;

    /**
     * A concurrent map lets request threads bind, look up and remove sessions without a lock.
     */
    private static final Map<String, CloudUserSession> SESSIONS = new ConcurrentHashMap<String, CloudUserSession>();

    private CloudUserSessionUtil() {
    }

    /**
     * Logs the session in as the account, replacing what it was bound to.
     */
    public static void bindSession(String sessionId, String accountId) {
        if (sessionId == null || accountId == null) {
            return;
        }
        // Binding a session again replaces the entry. This drops its site and restarts its idle
        // time.
        SESSIONS.put(sessionId, new CloudUserSession(accountId));
    }

    /**
     * Sets the site a logged-in session works on; does nothing for an unknown session.
     */
    public static void bindSite(String sessionId, String siteId) {
        CloudUserSession session = find(sessionId);
        if (session != null) {
            // find has already refreshed the session's idle time.
            session.siteId = siteId;
        }
    }

    /**
     * The account the session is logged in as, or null when it is unknown or has expired.
     */
    public static String getAccountId(String sessionId) {
        CloudUserSession session = find(sessionId);
        return session == null ? null : session.accountId;
    }

    /**
     * The site the session works on, or null.
     */
    public static String getSiteId(String sessionId) {
        CloudUserSession session = find(sessionId);
        return session == null ? null : session.siteId;
    }

    /**
     * True when the session is not (or no longer) logged in.
     */
    public static boolean isNotLoggedIn(String sessionId) {
        return find(sessionId) == null;
    }

    /**
     * True when the session is unknown or has not been used for the timeout.
     */
    public static boolean isSessionExpired(String sessionId) {
        if (sessionId == null) {
            return true;
        }
        CloudUserSession session = SESSIONS.get(sessionId);
        // Unlike find, this neither refreshes lastAccess nor removes an expired entry, so checking
        // a session does not keep it alive.
        return session == null || session.isExpired(System.currentTimeMillis());
    }

    /**
     * Logs out every session of the account.
     */
    public static void removeSession(String accountId) {
        if (accountId == null) {
            return;
        }
        // The values view of a ConcurrentHashMap allows remove while iterating. It never throws
        // ConcurrentModificationException when other threads change the map.
        Iterator<CloudUserSession> it = SESSIONS.values().iterator();
        while (it.hasNext()) {
            if (accountId.equals(it.next().accountId)) {
                it.remove();
            }
        }
    }

    public static void clearAllSessions() {
        SESSIONS.clear();
    }

    /**
     * The live session, its use recorded; an expired one is dropped.
     */
    private static CloudUserSession find(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        CloudUserSession session = SESSIONS.get(sessionId);
        if (session == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (session.isExpired(now)) {
            // The two-argument remove drops the entry only if it is still this session. A session
            // bound again meanwhile is kept.
            SESSIONS.remove(sessionId, session);
            return null;
        }
        // Every successful lookup restarts the 30 minutes, including bindSite and isNotLoggedIn.
        session.lastAccess = now;
        return session;
    }

    private static final class CloudUserSession {
        private final String accountId;
        /**
         * Written by one request thread and read by others without a lock.
         */
        private volatile String siteId;
        private volatile long lastAccess;

        private CloudUserSession(String accountId) {
            this.accountId = accountId;
            this.lastAccess = System.currentTimeMillis();
        }

        private boolean isExpired(long now) {
            // Strictly greater: a session idle exactly 30 minutes is still live.
            return now - lastAccess > SESSION_TIMEOUT_MILLIS;
        }
    }
}
