package com.elranex.eap.monitor.task.context;

import java.util.concurrent.ConcurrentHashMap;

/**
 * the lock to control the concurrent read and write for a schedule entity
 *
 */
public class ScheduleLock {

    private static ConcurrentHashMap<String, Object> scheduleLockMap = new ConcurrentHashMap<String, Object>();

    /**
     * Synchronized so two first callers for an id get the same lock object; entries are never
     * removed.
     */
    public static synchronized Object getScheduleLock(String scheduleId) {
        Object obj = scheduleLockMap.get(scheduleId);
        if (obj == null) {
            scheduleLockMap.put(scheduleId, new Object());
        }
        return scheduleLockMap.get(scheduleId);
    }
}
