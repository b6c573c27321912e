/*
 * Stores integer values by string key in one process-wide concurrent map that is reached only
 * through static methods. A key with no stored value reads as NettyConfig.informChannelTimeout.
 * resetValue stores that same default explicitly, which makes the key present and so lets
 * replaceIfExists update it later.
 */
package com.elranex.eap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.elranex.eap.config.NettyConfig;

public class IntCache {

    private static final IntCache instance = new IntCache();

    private final Map<String, Integer> values = new ConcurrentHashMap<String, Integer>();

    private IntCache() {

    }

    private static IntCache getInstance() {
        return instance;
    }

    private static void putValue(String key, int value) {
        getInstance().values.put(key, value);
    }

    public static void resetValue(String key) {
        putValue(key, NettyConfig.informChannelTimeout);
    }

    /**
     * Writes only when the key is already present and reports whether it wrote. The presence check
     * and the put are two separate map calls, not one atomic step.
     */
    public static boolean replaceIfExists(String key, int value) {
        if (getInstance().values.containsKey(key)) {
            IntCache.putValue(key, value);
            return true;
        }
        return false;
    }

    public static int getValue(String key) {
        if (getInstance().values.containsKey(key))
            return getInstance().values.get(key);
        return NettyConfig.informChannelTimeout;
    }

    public static void removeValue(String key) {
        getInstance().values.remove(key);
    }
}
