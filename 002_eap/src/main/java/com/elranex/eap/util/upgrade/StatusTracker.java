/*
 * Tracks the upgrade state of each key in one of four static maps, chosen by an integer type code.
 * Callers mark a set of keys WAITING, flip single keys to RESPONSE as answers arrive, then poll
 * getBatchState or getState and remove keys when done. State is returned as enum ordinals:
 * ItemState ordinals for a tracked key, TaskState ordinals otherwise. An unknown type code or
 * empty input is not an error; writes are skipped and reads report COMPLETE.
 */
package com.elranex.eap.util.upgrade;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public class StatusTracker {

    private static ConcurrentHashMap<String, ItemState> defaultStatuses = new ConcurrentHashMap<>();// NOSONAR
    private static ConcurrentHashMap<String, ItemState> secondStatuses = new ConcurrentHashMap<>();// NOSONAR
    private static ConcurrentHashMap<String, ItemState> thirdStatuses = new ConcurrentHashMap<>();// NOSONAR
    private static ConcurrentHashMap<String, ItemState> fourthStatuses = new ConcurrentHashMap<>();// NOSONAR

    /**
     * Only four exact codes select a map; any other code returns null, which every caller treats
     * as a no-op. A null type throws NullPointerException from intValue.
     */
    public static ConcurrentHashMap<String, ItemState> getStatusMap(Integer type) {
        ConcurrentHashMap statusMap = null;
        switch(type.intValue()) {
            case 0:
                statusMap = defaultStatuses;
                break;
            case 0xFFFF:
                statusMap = secondStatuses;
                break;
            case 0x10007:
                statusMap = thirdStatuses;
                break;
            case 0x10002:
                statusMap = fourthStatuses;
        }

        return statusMap;
    }

    /**
     * Overwrites any existing state, so re-marking a key that had responded puts it back to
     * WAITING.
     */
    public static void markAllWaiting(Integer type, Set<String> keys) {
        ConcurrentHashMap statusMap = getStatusMap(type);
        if (statusMap != null && !CollectionUtils.isEmpty(keys)) {
            Iterator i = keys.iterator();

            while(i.hasNext()) {
                String key = (String)i.next();
                statusMap.put(key, ItemState.WAITING);
            }
        }
    }

    public static void markResponded(Integer type, String key) {
        ConcurrentHashMap statusMap = getStatusMap(type);

        // Only keys already tracked are updated, so a response for a key that was never marked is
        // ignored rather than added.
        if (statusMap != null && !StringUtils.isEmpty(key)) {
            if (statusMap.containsKey(key)) {
                statusMap.put(key, ItemState.RESPONSE);
            }
        }
    }

    public static void removeAll(Integer type, Set<String> keys) {
        ConcurrentHashMap statusMap = getStatusMap(type);
        if (statusMap != null && !CollectionUtils.isEmpty(keys)) {
            Iterator i = keys.iterator();

            while(i.hasNext()) {
                String key = (String)i.next();
                statusMap.remove(key);
            }
        }

    }

    /**
     * Returns -1 if any key is untracked, COMPLETE (2) if every key has responded, otherwise DOING
     * (1). For keys {a,b}: both RESPONSE gives responded 2 == size 2, so 2; one still WAITING
     * gives 1. An empty set or unknown type gives 2.
     */
    public static Integer getBatchState(Integer type, Set<String> keys) {
        ConcurrentHashMap statusMap = getStatusMap(type);
        if (statusMap != null && !CollectionUtils.isEmpty(keys)) {
            Integer state = TaskState.INIT.ordinal();
            Integer responded = 0;

            String key;
            // The update step sets DOING after each visited key, so any non-empty set that passes
            // the loop leaves INIT behind.
            for(Iterator i = keys.iterator(); i.hasNext(); state = TaskState.DOING.ordinal()) {
                key = (String)i.next();
                if (statusMap.containsKey(key)) {
                    if (statusMap.get(key) == ItemState.RESPONSE) {
                        responded = Integer.valueOf(responded + 1);
                    }
                } else {
                    // an untracked key makes the whole batch unknown
                    return -1;
                }
            }

            if (responded == keys.size()) {
                state = TaskState.COMPLETE.ordinal();
            }

            return state;
        } else {
            return TaskState.COMPLETE.ordinal();
        }
    }

    public static void markWaiting(Integer type, String key) {
        ConcurrentHashMap statusMap = getStatusMap(type);
        if (statusMap != null && !StringUtils.isEmpty(key)) {
            statusMap.put(key, ItemState.WAITING);
        }
    }

    /**
     * A tracked key yields its ItemState ordinal (INIT 0, WAITING 1, RESPONSE 2), while an
     * untracked key yields TaskState COMPLETE, also 2, so callers cannot tell RESPONSE from
     * untracked.
     */
    public static Integer getState(Integer type, String key) {
        ConcurrentHashMap statusMap = getStatusMap(type);
        if (statusMap != null && !StringUtils.isEmpty(key)) {
            if (!statusMap.containsKey(key)) {
                return TaskState.COMPLETE.ordinal();
            } else {
                ItemState itemState = (ItemState)statusMap.get(key);
                return itemState.ordinal();
            }
        } else {
            return TaskState.COMPLETE.ordinal();
        }
    }

    public static void remove(Integer type, String key) {
        ConcurrentHashMap statusMap = getStatusMap(type);
        if (statusMap != null && !StringUtils.isEmpty(key)) {
            statusMap.remove(key);
        }

    }
}
