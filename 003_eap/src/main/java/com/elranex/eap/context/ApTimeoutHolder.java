/*
 * Keeps a timeout in seconds for each index string in one shared concurrent map. initApTimeout
 * seeds the default, updateApTimeout changes only seeded entries, and destroyTimeout drops them.
 */
package com.elranex.eap.context;

import com.elranex.eap.constants.GlobalConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApTimeoutHolder {

    private final static ApTimeoutHolder instance = new ApTimeoutHolder();

    private final Map<String, Integer> timeoutMap = new ConcurrentHashMap<String, Integer>();

    private ApTimeoutHolder() {
    }

    private final static ApTimeoutHolder getInstance() {
        return instance;
    }

    private static void saveTimeout(String index, int seconds) {
        getInstance().timeoutMap.put(index, seconds);
    }

    public static void initApTimeout(String index) {
        saveTimeout(index, GlobalConfig.INFORM_CHANNEL_TIME_OUT);
    }

    /**
     * Returns false and stores nothing for an index never seeded or already destroyed, so
     * initApTimeout must come first.
     */
    public static boolean updateApTimeout(String index, int seconds) {
        if (!getInstance().timeoutMap.containsKey(index)) {
            return false;
        }
        saveTimeout(index, seconds);
        return true;
    }

    /**
     * An index with no entry unboxes null and throws NullPointerException.
     */
    public static int getTimeout(String index) {
        return getInstance().timeoutMap.get(index);
    }

    public static void destroyTimeout(String index) {
        getInstance().timeoutMap.remove(index);
    }

}
