package com.elranex.eap.common.lock;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the monitor objects the monitor services synchronize on. Keyed locks (sites, APs,
 * clients, vouchers, ...) live in one map, so every caller that names the same key gets the same
 * object whichever getter it uses; an entry stays until it is removed. Mesh statistics locks are
 * kept in a map of their own.
 */
public class LockRegistry {

    /**
     * Site, AP and generic locks share this map, so a site id equal to a MAC gets the same object.
     * Entries leave only through removeLock.
     */
    private static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<String, Object>();

    /**
     * A separate map: statMeshLock(mac) is a different object from getApLock(mac), so holding one
     * does not exclude the other. Nothing here removes these entries.
     */
    private static final ConcurrentHashMap<String, Object> statMeshLocks = new ConcurrentHashMap<String, Object>();

    /**
     * Global lock for work that spans sites (creating, deleting or copying sites).
     */
    public static final Object globalLock = new Object();

    /**
     * Shared lock for user accounts and cloud binding.
     */
    public static final Object ApLockRegistry = new Object();

    /**
     * Lock used by callers that name no key.
     */
    private static final Object defaultLock = new Object();

    private static Object lockFor(ConcurrentHashMap<String, Object> map, String key) {
        // The fast path allocates nothing once a key exists. ConcurrentHashMap throws on a null
        // key; callers without a key use getLock().
        Object lock = map.get(key);
        if (null != lock) {
            return lock;
        }
        // putIfAbsent keeps the first object stored when two threads race, so both lock the
        // same monitor.
        Object newLock = new Object();
        lock = map.putIfAbsent(key, newLock);
        return lock == null ? newLock : lock;
    }

    public static Object getLock() {
        return defaultLock;
    }

    public static Object getLock(String key) {
        return lockFor(locks, key);
    }

    /**
     * A holder still synchronized on the removed object no longer excludes the next caller, who
     * gets a new one.
     */
    public static void removeLock(String key) {
        locks.remove(key);
    }

    public static Object getSiteLock(String site) {
        return getLock(site);
    }

    public static void removeSiteLock(String site) {
        removeLock(site);
    }

    public static Object getApLock(String mac) {
        return getLock(mac);
    }

    public static Object statMeshLock(String mac) {
        return lockFor(statMeshLocks, mac);
    }
}
