/*
 * Keeps two process-wide concurrent maps of refresh stamps, both keyed by device index: one for
 * managed connections and one for connections still being adopted. init puts a fresh stamp, and
 * destroy removes the key. update swaps in a new stamp only if the key is present and throws
 * otherwise. The timeout tasks read these maps to find stale entries.
 */
package com.elranex.eap.net.context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ApConnectionHolder {
    private static final ApConnectionHolder instance = new ApConnectionHolder();

    private final ConcurrentMap<String, ApConnection> manageConnectionMap = new ConcurrentHashMap<String, ApConnection>();
    private final ConcurrentMap<String, ApConnection> adoptConnectionMap = new ConcurrentHashMap<String, ApConnection>();

    private ApConnectionHolder() {

    }

    private static ApConnectionHolder getInstance() {
        return instance;
    }

    public static ConcurrentMap<String, ApConnection> getManageConnectionMap() {
        return getInstance().manageConnectionMap;
    }

    public static void destroyManageConnection(String index) {
        getManageConnectionMap().remove(index);
    }

    public static void initManageConnection(String index) {
        getManageConnectionMap().put(index, new ApConnection());
    }

    public static void updateManageConnection(String index) {
        // replace returns null when no mapping exists, so updating a device that was never
        // initialised, or was already removed by a timeout, raises IllegalArgumentException
        // instead of adding a new entry.
        if (null == getManageConnectionMap().replace(index, new ApConnection())) {
            throw new IllegalArgumentException("Invalid manage connection for mac : " + index);
        }
    }

    public static ConcurrentMap<String, ApConnection> getAdoptConnectionMap() {
        return getInstance().adoptConnectionMap;
    }

    public static void destroyAdoptConnection(String index) {
        getAdoptConnectionMap().remove(index);
    }

    public static void initAdoptConnection(String index) {
        getAdoptConnectionMap().put(index, new ApConnection());
    }

    public static void updateAdoptConnection(String index) {
        if (null == getAdoptConnectionMap().replace(index, new ApConnection())) {
            throw new IllegalArgumentException("Invalid adopt connection for mac : " + index);
        }
    }


}
