package com.elranex.eap.common.lock;

/**
 * The lock getters under the names part of the monitor uses; every lock comes from
 * {@link LockRegistry}, so both names hand out the same objects.
 */
public class SiteLockManager {

    public static final Object GLOBAL_LOCK = LockRegistry.GLOBAL_LOCK;

    public static final Object globalLock = LockRegistry.GLOBAL_LOCK;

    /**
     * Shared lock for user accounts and cloud binding.
     */
    public static final Object LOCK = LockRegistry.ApLockRegistry;

    public static Object getLock() {
        return LockRegistry.getLock();
    }

    public static Object getLock(String key) {
        return LockRegistry.getLock(key);
    }

    public static void removeLock(String key) {
        LockRegistry.removeLock(key);
    }

    public static Object lock(String key) {
        return LockRegistry.lock(key);
    }

    public static void unlock(String key) {
        LockRegistry.unlock(key);
    }

    public static Object lockFor(String key) {
        return LockRegistry.getLock(key);
    }

    public static Object getGlobalLock(String name) {
        return LockRegistry.getLock(name);
    }

    public static Object getSiteLock(String site) {
        return LockRegistry.getSiteLock(site);
    }

    public static void removeSiteLock(String site) {
        LockRegistry.removeSiteLock(site);
    }

    public static void releaseSiteLock(String site) {
        LockRegistry.releaseSiteLock(site);
    }

    public static Object getApLock(String mac) {
        return LockRegistry.getApLock(mac);
    }

    public static Object getDeviceLock(String mac) {
        return LockRegistry.getApLock(mac);
    }

    public static Object getClientLock(String mac) {
        return LockRegistry.getClientLock(mac);
    }
}
