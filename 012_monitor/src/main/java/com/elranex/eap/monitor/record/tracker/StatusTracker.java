/*
 * Process-wide static registry of boolean flags and target sets, both keyed by a flag key and
 * shared by all callers. Flags and targets for a key change independently; targets accumulate
 * through addTarget until resetTargets empties them.
 */
package com.elranex.eap.monitor.record.tracker;

import com.elranex.eap.util.common.StringUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class StatusTracker {
    private static final Logger log = LoggerFactory.getLogger(StatusTracker.class);

    /**
     * clearFlag stores false rather than removing the key, so isFlagged treats a cleared key and
     * an unknown key alike.
     */
    private static ConcurrentHashMap<String, Boolean> flags = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Set<String>> targets = new ConcurrentHashMap<>();


    public static void clearFlag(String key) {
        flags.put(key, false);
    }

    public static void setFlag(String key) {
        flags.put(key, true);
    }

    public static boolean isFlagged(String key) {
        Boolean flagged = flags.get(key);
        if (flagged == null) {
            return false;
        }
        return flagged.booleanValue();
    }

    public static void resetTargets(String flagKey) {
        // Only empties the set for a key that already exists; an empty or unknown key leaves the
        // map untouched.
        if (StringUtil.isEmpty(flagKey) || !targets.containsKey(flagKey)) {
            return;
        }
        targets.put(flagKey, new HashSet<String>());
    }

    public static void addTarget(String flagKey, String targetValue) {
        if (StringUtil.isEmpty(flagKey) || StringUtil.isEmpty(targetValue)) {
            return;
        }

        // Reuses the key's existing set or starts a new one; adding a value already present
        // changes nothing.
        Set<String> thisTargets = new HashSet<>();
        if (targets.containsKey(flagKey)) {
            thisTargets = targets.get(flagKey);
        }
        if (thisTargets == null) {
            thisTargets = new HashSet<String>();
        }
        try {
            thisTargets.add(targetValue);
            targets.put(flagKey, thisTargets);
        } catch (Exception e) {
            log.debug(e.toString(), e);
        }
    }

    public static boolean hasTargets(String flagKey) {
        if (StringUtil.isEmpty(flagKey)) {
            return false;
        }

        // True only when the key exists and its set holds at least one value.
        return targets.containsKey(flagKey) && !CollectionUtils.isEmpty(targets.get(flagKey));
    }

    public static Set<String> getTargets(String flagKey) {
        // Returns the stored set itself, or null for an unknown key.
        return targets.get(flagKey);
    }
}
