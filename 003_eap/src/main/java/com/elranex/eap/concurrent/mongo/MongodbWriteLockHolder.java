package com.elranex.eap.concurrent.mongo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * <i>all lock for operation of mongo put in here.</i> <br>
 *
 */
public class MongodbWriteLockHolder {

    /**
     * the map of locks.
     */
    private static ConcurrentHashMap<String, Object> lockMap
            = new ConcurrentHashMap<String, Object>();

    /**
     * the map of locks for clients.
     */
    private static ConcurrentHashMap<String, Object> _clientLockMap
            = new ConcurrentHashMap<String, Object>();

    /**
     * Entries here stay until removed explicitly; the maps with no remove method keep one object
     * for every key ever requested.
     */
    private static ConcurrentHashMap<String, Object> _voucherLockMap
            = new ConcurrentHashMap<String, Object>();
    private static ConcurrentHashMap<String, Object> _localUserLockMap
            = new ConcurrentHashMap<String, Object>();
    private static Object _guestLock = new Object();
    
    private static Object upgradeWarningLock = new Object();
    
    private static ConcurrentHashMap<String, Object> _smsLockMap
    = new ConcurrentHashMap<String,Object>();

    /**
     * get a lock for the operations of ap written in mongo.
     *
     * @param mac   mac of ap.
     * @return      the lock.
     */
    public static Object getLock(final String mac) {
        // An existing lock is returned without allocating a new object.
        Object lock = lockMap.get(mac);
        if (null != lock) {
            return lock;
        }
        lock = new Object();
        // putIfAbsent settles races: when two threads miss at once, both receive the object stored
        // first and so synchronize on the same monitor. A null key throws NullPointerException.
        Object prev = lockMap.putIfAbsent(mac, lock);
        return prev == null ? lock : prev;
    }

    /**
     * get a lock for the operations of client written in mongo.
     *
     * @param clientMac   mac of client.
     * @return      the lock.
     */
    public static Object getClientLock(final String clientMac) {
        Object lock = _clientLockMap.get(clientMac);
        if (null != lock) {
            return lock;
        }
        lock = new Object();
        Object prev = _clientLockMap.putIfAbsent(clientMac, lock);
        return prev == null ? lock : prev;
    }

    /**
     * lock voucher at op code writing into DB. <br>
     */
    public static Object getVoucherCodeLock(final String code) {
        Object lock = _voucherLockMap.get(code);
        if (null != lock) {
            return lock;
        }
        lock = new Object();
        Object prev = _voucherLockMap.putIfAbsent(code, lock);
        return prev == null ? lock : prev;
    }

    /**
     * remove the voucher code lock.
     */
    public static void removeVoucherCodeLock(final String code) {
        // After removal the next get for this code returns a new object, which does not exclude
        // threads still inside the old one; remove only when no thread holds or waits on it.
        _voucherLockMap.remove(code);
    }

    /**
     * lock local-user at id writing into DB. <br>
     */
    public static Object getLocalUserIdLock(final String id) {
        Object lock = _localUserLockMap.get(id);
        if (null != lock) {
            return lock;
        }
        lock = new Object();
        Object prev = _localUserLockMap.putIfAbsent(id, lock);
        return prev == null ? lock : prev;
    }

    /**
     * remove the local-user id lock.
     */
    public static void removeLocalUserIdLock(final String id) {
        // Same rule as for voucher codes: remove only when no thread uses the lock.
        _localUserLockMap.remove(id);
    }

    /**
     * lock for guest auth-item auth-ip.
     */
    public synchronized static Object getGuestLock(final String guestGlobal) {
        // The argument is ignored; every guest shares this one lock object.
        return _guestLock;
    }
    
    /**
     * lock for upgrade warning of firmware.
     */
    public synchronized static Object getUpgradeWarningLock() {
        return upgradeWarningLock;
    }
    
    /**
     * lock for sms for global.
     */
    public static Object getSmsLock(final String phoneNumber){
    	// Same get-then-putIfAbsent pattern as getLock, keyed by phone number.
    	Object lock=_smsLockMap.get(phoneNumber);
    	if(null !=lock){
    		return lock;
    	}
    	lock=new Object();
    	Object prev=_smsLockMap.putIfAbsent(phoneNumber, lock);
    	return prev == null ? lock : prev;
    }
}
