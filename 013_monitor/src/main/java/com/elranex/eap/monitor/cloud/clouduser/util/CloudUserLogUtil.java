package com.elranex.eap.monitor.cloud.clouduser.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login state of cloud users in this process: for each cloud session id, the account id logged
 * in on it. Also logs the operations cloud users start.
 */
public class CloudUserLogUtil {

    private static final Logger logger = LoggerFactory.getLogger(CloudUserLogUtil.class);

    /** Cloud session id to the login recorded on it. */
    private static final Map<String, CloudSession> sessions = new ConcurrentHashMap<>();

    private CloudUserLogUtil() {
    }

    private static final class CloudSession {
        /**
         * Volatile so a login written by one thread is seen by readers without locking.
         */
        private volatile String accountId;
    }

    /**
     * The account id logged in on the session, or null when there is none.
     */
    public static String getAccountIdBySession(String sessionId) {
        // ConcurrentHashMap throws on a null key, so a null session id is answered here.
        if (sessionId == null) {
            return null;
        }
        CloudSession session = sessions.get(sessionId);
        // A session recorded with no account yet also yields null.
        return session == null ? null : session.accountId;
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
