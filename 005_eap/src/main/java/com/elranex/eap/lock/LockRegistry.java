/*
 * Hands out monitor objects for synchronized blocks. Nine maps each give one shared Object per
 * string id, created on first request, and two fixed objects serve callers that need one lock for
 * everything. Threads asking the same map for the same id get the same object, so they exclude
 * each other. Different maps never share objects, even for equal ids. Ids must not be null, since
 * ConcurrentHashMap rejects null keys.
 */
package com.elranex.eap.lock;

import java.util.concurrent.ConcurrentHashMap;

public class LockRegistry {

    private static ConcurrentHashMap<String, Object> firstLocks = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<String, Object> secondLocks = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<String, Object> thirdLocks = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<String, Object> fourthLocks = new ConcurrentHashMap<>();

    private static Object globalLock = new Object();

    private static Object secondaryLock = new Object();

    private static ConcurrentHashMap<String, Object> fifthLocks = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<String, Object> sixthLocks = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<String, Object> ninthLocks = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<String, Object> eighthLocks = new ConcurrentHashMap<>();

    private final static ConcurrentHashMap<String, Object> seventhLocks = new ConcurrentHashMap<>();

    /**
     * A fixed public object, not tied to any map.
     */
    public static final Object DEFAULT_LOCK = new Object();

    /**
     * The plain get is a fast path for ids already present. On a miss, putIfAbsent settles races,
     * and the object it returns, if any, wins over the one made here. Example: two threads miss on
     * "a" at once; the first to put wins, and both return its object. Every per-id method here
     * follows this pattern.
     */
    public static Object firstLock(String lockId){
        Object obj = firstLocks.get(lockId);
        if(null != obj){
            return obj;
        }

        Object newObject = new Object();
        obj = firstLocks.putIfAbsent(lockId, newObject);
        return obj==null? newObject:obj;
    }

    public static Object secondLock(String lockId){
        Object obj = secondLocks.get(lockId);
        if(null != obj){
            return obj;
        }

        Object newObject = new Object();
        obj = secondLocks.putIfAbsent(lockId, newObject);
        return obj==null? newObject:obj;
    }

    public static Object thirdLock(String lockId){
        Object obj = thirdLocks.get(lockId);
        if(null != obj){
            return obj;
        }

        Object newObject = new Object();
        obj = thirdLocks.putIfAbsent(lockId, newObject);
        return obj==null? newObject:obj;
    }

    /**
     * After removal, the next thirdLock call for that id makes a new object. A thread still
     * synchronized on the old object then no longer excludes callers holding the new one. The
     * other remove methods behave the same way. firstLock and secondLock have no remove method, so
     * their entries stay for the life of the class.
     */
    public static void removeThirdLock(String lockId){
        thirdLocks.remove(lockId);
    }

    public static Object fourthLock(String lockId){
        Object obj = fourthLocks.get(lockId);
        if(null != obj){
            return obj;
        }

        Object newObject = new Object();
        obj = fourthLocks.putIfAbsent(lockId, newObject);
        return obj==null? newObject:obj;
    }

    public static void removeFourthLock(String lockId){
        fourthLocks.remove(lockId);
    }

    /**
     * The argument is ignored; every id gets the same globalLock that getGlobalLock returns.
     * synchronized holds the class monitor only while the field is returned, not while the caller
     * uses the lock.
     */
    public static synchronized Object getGlobalLockFor(String s){
        return globalLock;
    }

    public static synchronized Object getGlobalLock(){
        return globalLock;
    }

    public static synchronized Object getSecondaryLock(){
        return secondaryLock;
    }

    public static Object fifthLock(String lockId){
        Object obj = fifthLocks.get(lockId);
        if(null != obj){
            return obj;
        }

        Object newObject = new Object();
        obj = fifthLocks.putIfAbsent(lockId, newObject);
        return obj==null? newObject:obj;
    }

    public static void removeFifthLock(String lockId){
        fifthLocks.remove(lockId);
    }

    public static Object sixthLock(String lockId){
        Object obj = sixthLocks.get(lockId);
        if(null != obj){
            return obj;
        }

        Object newObject = new Object();
        obj = sixthLocks.putIfAbsent(lockId, newObject);
        return obj==null? newObject:obj;
    }

    public static void removeSixthLock(String lockId){
        sixthLocks.remove(lockId);
    }

    public static Object seventhLock(String lockId){
        Object obj = seventhLocks.get(lockId);
        if(null != obj){
            return obj;
        }

        Object newObject = new Object();
        obj = seventhLocks.putIfAbsent(lockId, newObject);
        return obj==null? newObject:obj;
    }
    public static void removeSeventhLock(String lockId){
        seventhLocks.remove(lockId);
    }

    public static Object eighthLock(String lockId){
        Object obj = eighthLocks.get(lockId);
        if(null != obj){
            return obj;
        }

        Object newObject = new Object();
        obj = eighthLocks.putIfAbsent(lockId, newObject);
        return obj==null? newObject:obj;
    }

    public static void removeEighthLock(String lockId){
        eighthLocks.remove(lockId);
    }

    public static Object ninthLock(String lockId){
        Object obj = ninthLocks.get(lockId);
        if(null != obj){
            return obj;
        }

        Object newObject = new Object();
        obj = ninthLocks.putIfAbsent(lockId, newObject);
        return obj==null? newObject:obj;
    }

    public static void removeNinthLock(String lockId){
        ninthLocks.remove(lockId);
    }
}
