/*
 * Holds a process-wide set of keys, stored as a map whose values are always true; presence alone
 * is the flag. setFlags swaps in another map, and all later calls act on it.
 */
package com.elranex.eap.util.upgrade;

import java.util.concurrent.ConcurrentHashMap;

public class FlagStore {

    private static ConcurrentHashMap<String, Boolean> flags = new ConcurrentHashMap<>();

    public static void setNames(String[] names) {
    }

    public static ConcurrentHashMap<String, Boolean> getFlags() {
        return flags;
    }

    public static void setFlags(ConcurrentHashMap<String, Boolean> flags) {
        FlagStore.flags = flags;
    }

    public static void addFlag(String mac) {
        flags.put(mac, true);
    }

    public static void removeFlag(String macOrKey) {
        flags.remove(macOrKey);
    }

    public static boolean hasFlag(String macOrKey) {
        // Checks for presence, not the stored value, matching addFlag's use of true for every
        // entry.
        return flags.get(macOrKey) != null;// NOSONAR
    }

    public static void clearFlags() {
        flags.clear();
    }

    public static boolean hasAnyFlags() {
        return !flags.isEmpty();
    }
}
