/*
 * Tracks one integer per MAC in a shared concurrent map; a counter must be created at 0 by
 * resetCounter before increment has any effect on it.
 */
package com.elranex.eap.ui.discoveryutility.store;

import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * Keeps a counter per AP mac.
 *
 */
public class RetryCounter {

    private static final ConcurrentHashMap<String, Integer> counters = new ConcurrentHashMap<String, Integer>();

    /**
     * @return
     *         the counters
     */
    public static ConcurrentHashMap<String, Integer> getCounters() {
        return counters;
    }// getCounters()

    public static void resetCounter(String mac) {
        counters.put(mac, 0);
    }// resetCounter()

    /**
     * A MAC with no entry stays absent, and getCount then returns null rather than 0.
     */
    public static void increment(String mac) {
        Integer count = counters.get(mac);

        if(count != null) {
            count += 1;
            counters.put(mac, count);
        }
    }// increment()

    public static Integer getCount(String mac) {
        return counters.get(mac);
    }// getCount()


    public static void removeCounter(String mac) {
        counters.remove(mac);
    }// removeCounter()

}// class RetryCounter
