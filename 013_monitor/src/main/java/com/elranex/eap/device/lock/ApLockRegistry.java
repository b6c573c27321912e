package com.elranex.eap.device.lock;

import com.elranex.eap.common.lock.LockRegistry;

/**
 * Per-AP locks; the objects come from {@link LockRegistry}, so they are the same ones its AP lock
 * getters return.
 */
public class ApLockRegistry {

    public static Object getLock(String mac) {
        return LockRegistry.getApLock(mac);
    }
}
