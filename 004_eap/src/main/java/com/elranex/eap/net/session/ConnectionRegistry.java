/*
 * Keeps two concurrent maps from device MAC to the TimestampHolder of when that connection was
 * last added or refreshed: one for devices being adopted and one for managed devices. The timeout
 * checkers compare each timestamp with the current time. Adding or refreshing an entry therefore
 * restarts that device's countdown, and removing it stops the checks. All access goes through
 * static methods over one eagerly created instance.
 */
package com.elranex.eap.net.session;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConnectionRegistry {

    private static final ConnectionRegistry instance = new ConnectionRegistry();
    private final ConcurrentMap<String, TimestampHolder> manageConnections =
            new ConcurrentHashMap<String, TimestampHolder>();
    private final ConcurrentMap<String, TimestampHolder> adoptConnections =
            new ConcurrentHashMap<String, TimestampHolder>();

    
    private ConnectionRegistry() {
    }

    private static ConnectionRegistry getInstance() {
        return instance;
    }

    /**
     * Returns the live map rather than a copy; ConnectedTimeoutChecker iterates it directly.
     */
    public static ConcurrentMap<String, TimestampHolder> getManageConnections() {
        return getInstance().manageConnections;
    }


    public static void removeManageConnection(String mac) {
        getManageConnections().remove(mac);
    }

    /**
     * put overwrites any earlier entry, so adding a MAC again restarts its timer instead of
     * creating a duplicate.
     */
    public static void addManageConnection(String mac) {
        getManageConnections().put(mac, new TimestampHolder());
    }


    /**
     * ConcurrentMap.replace swaps in a fresh timestamp only when the MAC is already present, so a
     * refresh never creates an entry. A missing MAC throws IllegalArgumentException.
     */
    public static void refreshManageConnection(String mac) {
        TimestampHolder old = getManageConnections()
                .replace(mac, new TimestampHolder());
        if (old == null) {
            throw new IllegalArgumentException(
                    "Invalid manage connection for mac : " + mac);
        }
    }

    public static boolean hasManageConnection(String mac) {
        return getManageConnections().containsKey(mac);
    }

    /**
     * Live map scanned by AdoptTimeoutChecker; entries are added on authentication and removed
     * when configuration is applied or the adoption times out.
     */
    public static ConcurrentMap<String, TimestampHolder> getAdoptConnections() {
        return getInstance().adoptConnections;
    }


    public static void removeAdoptConnection(String mac) {
        getAdoptConnections().remove(mac);
    }

    public static void addAdoptConnection(String mac) {
        getAdoptConnections().put(mac, new TimestampHolder());
    }

    /**
     * Same rule as refreshManageConnection: an absent MAC throws instead of being added.
     */
    public static void refreshAdoptConnection(String mac) {
        TimestampHolder old = getAdoptConnections()
                .replace(mac, new TimestampHolder());
        if (old == null) {
            throw new IllegalArgumentException(
                    "Invalid adopt connection for mac : " + mac);
        }
    }
}
