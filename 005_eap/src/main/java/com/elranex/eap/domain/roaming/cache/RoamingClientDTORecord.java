/*
 * A static ConcurrentHashMap cache of RoamingClientDTO entries keyed by client MAC. There are no
 * null checks, so a null key or value throws NullPointerException. MAX_SIZE is used only by isFull
 * and nothing here refuses inserts, so callers must check isFull themselves before adding.
 */
package com.elranex.eap.domain.roaming.cache;

import com.elranex.eap.domain.roaming.bean.RoamingClientDTO;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RoamingClientDTORecord {
    private static final int MAX_SIZE = 30000;
    //key: clientMac
    private static ConcurrentHashMap<String, RoamingClientDTO> roamingClientMap = new ConcurrentHashMap<>();

    public static RoamingClientDTO getRoamingClient(String clientMac) {
        return roamingClientMap.get(clientMac);
    }

    public static void updateRoamingClient(String clientMac, RoamingClientDTO roamingClient) {
        roamingClientMap.put(clientMac, roamingClient);
    }

    public static RoamingClientDTO createRoamingClient(String clientMac, RoamingClientDTO roamingClient) {
        // Returns the existing entry for this MAC, or null when the new one was stored.
        return roamingClientMap.putIfAbsent(clientMac, roamingClient);
    }

    public static void removeRoamingClient(String clientMac) {
        roamingClientMap.remove(clientMac);
    }

    public static Set<String> getRoamingClientKeys() {
        // The returned key set is a live view: it shows later changes, and removing a key through
        // it removes that cache entry.
        return roamingClientMap.keySet();
    }

    public static void removeAll() {
        roamingClientMap.clear();
    }

    public static boolean isFull() {
        return roamingClientMap.size() >= MAX_SIZE;
    }

}
