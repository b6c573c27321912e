package com.elranex.eap.monitor.cloud.clouduser.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login state of cloud users in this process: for each cloud session id, the account id logged
 * in on it, its last site and its permissions. Also logs the operations cloud users start.
 */
public class CloudUserLogUtil {

    private static final Logger logger = LoggerFactory.getLogger(CloudUserLogUtil.class);

    /** Cloud session id to the login recorded on it. */
    private static final Map<String, CloudSession> sessions = new ConcurrentHashMap<>();

    private CloudUserLogUtil() {
    }

    private static final class CloudSession {
        private volatile String accountId;
        private volatile String lastSite;
        private volatile Set<String> permissions = Collections.emptySet();
    }

    private static CloudSession session(String sessionId) {
        return sessions.computeIfAbsent(sessionId, id -> new CloudSession());
    }

    /**
     * The account id logged in on the session, or null when there is none.
     */
    public static String getAccountIdBySession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        CloudSession session = sessions.get(sessionId);
        return session == null ? null : session.accountId;
    }

    /**
     * Same as {@link #getAccountIdBySession}.
     */
    public static String getAccountId(String sessionId) {
        return getAccountIdBySession(sessionId);
    }

    /**
     * True when no account is logged in on the session yet.
     */
    public static boolean needsLogin(String sessionId) {
        return getAccountIdBySession(sessionId) == null;
    }

    /**
     * True when the session id is empty or no account is logged in on it.
     */
    public static boolean isSessionInvalid(String sessionId) {
        return sessionId == null || sessionId.isEmpty() || getAccountIdBySession(sessionId) == null;
    }

    public static void setSessionAccountId(String sessionId, String accountId) {
        session(sessionId).accountId = accountId;
    }

    public static void setSessionLastSite(String sessionId, String lastSite) {
        session(sessionId).lastSite = lastSite;
    }

    /**
     * Stores a copy of the permissions; null stores none.
     */
    public static void setSessionPermissions(String sessionId, Set<String> permissions) {
        session(sessionId).permissions = permissions == null
            ? Collections.<String>emptySet()
            : Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    /**
     * Sets the last site of a session that has a login; other sessions are left alone.
     */
    public static void updateLastSite(String sessionId, String siteName) {
        if (sessionId == null) {
            return;
        }
        CloudSession session = sessions.get(sessionId);
        if (session != null) {
            session.lastSite = siteName;
        }
    }

    /**
     * Removes every session on which this account is logged in.
     */
    public static void removeAccountSessions(String accountId) {
        if (accountId == null) {
            return;
        }
        sessions.values().removeIf(session -> accountId.equals(session.accountId));
    }

    /**
     * Clears the last site of every session whose last site is this site, as when it is deleted.
     */
    public static void removeSiteRecords(String siteName) {
        if (siteName == null) {
            return;
        }
        for (CloudSession session : sessions.values()) {
            if (siteName.equals(session.lastSite)) {
                session.lastSite = null;
            }
        }
    }

    /**
     * Logs out every cloud session.
     */
    public static void clearAllSessions() {
        sessions.clear();
    }

    /**
     * Drops all cloud login state, as after a restore replaces the cloud users.
     */
    public static void reset() {
        sessions.clear();
    }

    /**
     * Logs an operation requested by the cloud account.
     */
    public static void logOperation(String accountName) {
        logger.info("Cloud user {} requested a cloud key upgrade.", accountName);
    }

    /**
     * Logs the cloud key upgrade started for the cloud account.
     */
    public static void recordUpgradeLog(String accountName) {
        logger.info("Cloud key upgrade started by cloud user {}.", accountName);
    }

}
