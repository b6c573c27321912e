package com.elranex.eap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide record of the configuration version last sent to each AP, keyed by AP MAC.
 */
public class VersionStore {

    /**
     * ConcurrentHashMap throws on a null key or value, which is why setVersion screens both; a
     * null MAC is silently ignored.
     */
    private static final Map<String, Integer> versions = new ConcurrentHashMap<String, Integer>();

    private VersionStore() {
    }

    /**
     * Records the version; a null version forgets the AP's entry.
     */
    public static void setVersion(String mac, Integer version) {
        if (mac == null) {
            return;
        }
        if (version == null) {
            versions.remove(mac);
        } else {
            versions.put(mac, version);
        }
    }
}
