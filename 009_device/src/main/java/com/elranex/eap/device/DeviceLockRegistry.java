/*
 * Hands out one lock object per device id, created on first request and kept in the map;
 * DeviceContext.knock synchronizes on it.
 */
package com.elranex.eap.device;

import java.util.concurrent.ConcurrentHashMap;

public class DeviceLockRegistry {
    private static ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<String, Object>();

    public static Object getLock(String deviceId) {
        Object lock = locks.get(deviceId);
        if (null != lock) {
            return lock;
        } else {
            Object newLock = new Object();
            // If another thread stored a lock first, putIfAbsent returns that one, so both threads
            // share it.
            lock = locks.putIfAbsent(deviceId, newLock);
            return lock == null ? newLock : lock;
        }
    }
}
