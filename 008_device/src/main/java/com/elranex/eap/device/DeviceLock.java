/*
 * Hands out one lock object per mac, made on first request; DeviceContext synchronizes on it so
 * that one device's events run one at a time.
 */
package com.elranex.eap.device;

import java.util.concurrent.ConcurrentHashMap;

/** 设备锁 */
public class DeviceLock {

    private static ConcurrentHashMap<String, Object> deviceLockMap = new ConcurrentHashMap<String, Object>();

    /** 获取设备锁 */
    public static Object getLock(String mac) {
        Object lock = deviceLockMap.get(mac);
        if (null != lock) {
            return lock;
        } else {
            lock = new Object();
            // putIfAbsent makes callers racing on the first request agree on one object; the loser
            // returns the winner's lock.
            Object prev = deviceLockMap.putIfAbsent(mac, lock);
            return prev == null ? lock : prev;
        }
    }
}
