/*
 * Records per-key item states within a few fixed groups, and each group id selects its own
 * concurrent map. markWaiting and markAllWaiting put keys in WAITING, markResponded moves them to
 * RESPONSE, and remove or removeAll drops them. getStatus and getBatchStatus turn the stored state
 * into an ordinal for callers. Unknown group ids, blank keys and empty key sets make the writers
 * do nothing and the readers report TaskState.COMPLETE.
 */
package com.elranex.eap.util.tracking;

import org.apache.commons.lang.StringUtils;
import com.elranex.eap.util.upgrade.ItemState;
import com.elranex.eap.util.upgrade.TaskState;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.CollectionUtils;

public class StatusTracker {
    private static ConcurrentHashMap<String, ItemState> defaultStates = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, ItemState> clientStates = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, ItemState> stateBucket65543 = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, ItemState> stateBucket65538 = new ConcurrentHashMap<>();

    /**
     * Only ids 0, 65535, 65543 and 65538 have maps; any other id returns null, and a null groupId
     * throws NullPointerException when the switch unboxes it.
     */
    public static ConcurrentHashMap<String, ItemState> getStateMap(Integer groupId) {
        switch (groupId) {
            case 0:
                return defaultStates;
            case 65535:
                return clientStates;
            case 65543:
                return stateBucket65543;
            case 65538:
                return stateBucket65538;
            default:
                return null;
        }
    }

    public static void markAllWaiting(Integer groupId,Set<String> keys){
        ConcurrentHashMap<String, ItemState> stateMap = getStateMap(groupId);
        if(stateMap==null || CollectionUtils.isEmpty(keys)){
            return;
        }
        for (String tempKey : keys) {
            stateMap.put(tempKey,ItemState.WAITING);
        }
    }

    public static void markResponded(Integer groupId, String key){
        ConcurrentHashMap<String, ItemState> stateMap = getStateMap(groupId);
        if(stateMap==null || StringUtils.isBlank(key)){
            return;
        }
        // Only keys already present are updated, so a response for an unmarked key is ignored
        // rather than creating an entry.
        if (stateMap.containsKey(key)) {
            stateMap.put(key,ItemState.RESPONSE);
        }
    }

    public static void removeAll(Integer groupId,Set<String> keys){
        ConcurrentHashMap<String, ItemState> stateMap = getStateMap(groupId);
        if(stateMap==null || CollectionUtils.isEmpty(keys)){
            return;
        }
        for (String tempKey : keys) {
            stateMap.remove(tempKey);
        }
    }

    /**
     * Returns -1 as soon as a key has no entry, COMPLETE's ordinal when every key is RESPONSE, and
     * DOING's ordinal otherwise. For example, {a, b} with a in RESPONSE and b in WAITING counts 1
     * of 2 and gives DOING.
     */
    public static Integer getBatchStatus(Integer groupId,Set<String> keys){
        ConcurrentHashMap<String, ItemState> stateMap = getStateMap(groupId);
        if(stateMap==null || CollectionUtils.isEmpty(keys)){
            return TaskState.COMPLETE.ordinal();
        }
        int count = 0;
        for (String tempKey : keys) {
            if(!stateMap.containsKey(tempKey)){
                return -1;
            }
            if(stateMap.get(tempKey)==ItemState.RESPONSE){
                count+=1;
            }
        }
        if(count==keys.size()){
            return TaskState.COMPLETE.ordinal();
        }
        return TaskState.DOING.ordinal();
    }

    public static void markWaiting(Integer groupId,String key){
        ConcurrentHashMap<String, ItemState> stateMap = getStateMap(groupId);
        if(stateMap==null || StringUtils.isBlank(key)){
            return;
        }
        stateMap.put(key,ItemState.WAITING);
    }

    public static Integer getStatus(Integer groupId, String key){
        ConcurrentHashMap<String, ItemState> stateMap = getStateMap(groupId);
        if(stateMap==null || StringUtils.isBlank(key)){
            return TaskState.COMPLETE.ordinal();
        }
        // An absent key reports COMPLETE, whereas getBatchStatus returns -1 for it, so a removed
        // key reads as finished here.
        if(!stateMap.containsKey(key)){
            return TaskState.COMPLETE.ordinal();
        }
        // A present key returns the ordinal of its own ItemState value.
        return stateMap.get(key).ordinal();
    }

    public static void remove(Integer groupId, String key){
        ConcurrentHashMap<String, ItemState> stateMap = getStateMap(groupId);
        if(stateMap==null || StringUtils.isBlank(key)){
            return;
        }
        stateMap.remove(key);
    }
}
