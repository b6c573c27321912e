package com.elranex.eap.concurrent.locks;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Lock
 * <p/>
 * A~I 不同方案
 */
public class LockRegistry {

    private static ConcurrentHashMap<String, Object> locksA = new ConcurrentHashMap<String, Object>();
    private static ConcurrentHashMap<String, Object> locksB = new ConcurrentHashMap<String, Object>();

    private static ConcurrentHashMap<String, Object> locksC = new ConcurrentHashMap<String, Object>();
    private static ConcurrentHashMap<String, Object> locksD = new ConcurrentHashMap<String, Object>();

    // use object lock for F
    private static Object monitorF = new Object();
    private static Object monitorG = new Object();

    private static ConcurrentHashMap<String, Object> locksE = new ConcurrentHashMap<String, Object>();
    private static ConcurrentHashMap<String, Object> locksF = new ConcurrentHashMap<String, Object>();

    private static ConcurrentHashMap<String, Object> locksI = new ConcurrentHashMap<String, Object>();

    /**
     * 全局锁
     */
    public static final Object sharedLock = new Object();

    private static ConcurrentHashMap<String, Object> locksH = new ConcurrentHashMap<String, Object>();

    private static final ConcurrentHashMap<String, Object> locksG = new ConcurrentHashMap<String, Object>();

    /**
     * 按mac获取对象锁，不存在时创建
     */
    public static Object lockA(String mac) {

        // Fast path: an existing lock is returned without allocating. A null mac makes
        // ConcurrentHashMap throw NullPointerException.
        Object lock = locksA.get(mac);

        if (null != lock) {
            return lock;
        }

        lock = new Object();
        // Two threads may both miss the get and each create an object, but putIfAbsent lets only
        // the first store its own. The second gets that stored object back as oldLock and returns
        // it, discarding its own, so both synchronize on one monitor.
        Object oldLock = locksA.putIfAbsent(mac, lock);
        return oldLock == null ? lock : oldLock;
    }

    public static Object lockB(String mac) {

        Object lock = locksB.get(mac);

        if (null != lock) {
            return lock;
        }

        lock = new Object();
        Object oldLock = locksB.putIfAbsent(mac, lock);
        return oldLock == null ? lock : oldLock;
    }

    public static Object lockC(String mac) {

        Object lock = locksC.get(mac);

        if (null != lock) {
            return lock;
        }

        lock = new Object();
        Object oldLock = locksC.putIfAbsent(mac, lock);
        return oldLock == null ? lock : oldLock;
    }

    /**
     * 只用于lock C
     *
     * @param mac
     */
    public static void removeLockC(String mac) {
        // After removal, the next lockC call for this mac creates a new object, so a thread still
        // inside a block on the old object does not exclude the new caller. Remove a key only when
        // no holder remains.
        locksC.remove(mac);
    }

    public static Object lockD(String mac) {

        Object lock = locksD.get(mac);

        if (null != lock) {
            return lock;
        }

        lock = new Object();
        Object oldLock = locksD.putIfAbsent(mac, lock);
        return oldLock == null ? lock : oldLock;
    }

    /**
     * 只用于lock D
     *
     * @param mac
     */
    public static void removeLockD(String mac) {
        locksD.remove(mac);
    }

    /**
     * The mac argument is ignored: every caller gets the single monitorF, so this path serializes
     * all keys together. Because the method is static synchronized, each call briefly takes the
     * class monitor.
     */
    public static synchronized Object getMonitorF(String mac) {
        return monitorF;
    }

    public static synchronized Object getMonitorG() {
        return monitorG;
    }

    /**
     * E方案
     */
    public static Object lockE(String mac) {

        Object lock = locksE.get(mac);

        if (null != lock) {
            return lock;
        }

        lock = new Object();
        Object oldLock = locksE.putIfAbsent(mac, lock);
        return oldLock == null ? lock : oldLock;
    }

    /**
     * 只用于lock E
     *
     * @param mac
     */
    public static void removeLockE(String mac) {
        locksE.remove(mac);
    }

    /**
     * F方案
     */
    public static Object lockF(String mac) {

        // Reads locksI rather than locksF. removeLockF clears the same map, so the pair stays
        // consistent.
        Object lock = locksI.get(mac);

        if (null != lock) {
            return lock;
        }

        lock = new Object();

        Object oldLock = locksI.putIfAbsent(mac, lock);

        return oldLock == null ? lock : oldLock;
    }

    /**
     * 只用于lock F
     *
     * @param mac
     */
    public static void removeLockF(String mac) {
        locksI.remove(mac);
    }

    /**
     * G方案
     *
     * @param mac
     */
    public static Object lockG(String mac) {
        Object lock = locksG.get(mac);
        if (null != lock) {
            return lock;
        }
        lock = new Object();
        Object oldLock = locksG.putIfAbsent(mac, lock);
        return oldLock == null ? lock : oldLock;
    }

    /**
     * 只用于lock G
     *
     * @param mac
     */
    public static void removeLockG(String mac) {
        locksG.remove(mac);
    }
    public static Object lockH(String mac) {

        Object lock = locksH.get(mac);

        if (null != lock) {
            return lock;
        }

        lock = new Object();
        Object oldLock = locksH.putIfAbsent(mac, lock);
        return oldLock == null ? lock : oldLock;
    }

    /**
     * 只用于lock H
     *
     * @param mac
     */
    public static void removeLockH(String mac) {
        locksH.remove(mac);
    }
    public static Object lockI(String mac) {

        // Backed by locksF, which removeLockI also clears.
        Object lock = locksF.get(mac);

        if (null != lock) {
            return lock;
        }

        lock = new Object();
        Object oldLock = locksF.putIfAbsent(mac, lock);

        return oldLock == null ? lock : oldLock;
    }

    /**
     * 只用于lock I
     *
     * @param mac
     */
    public static void removeLockI(String mac) {
        locksF.remove(mac);
    }

}
