/*
 * Keeps a shared concurrent map of pending keys: markPending stores each key with the value 1 and
 * unmark drops it.
 */
package com.elranex.eap.util.restore;

import java.util.concurrent.ConcurrentHashMap;

public class RestoreRegistry {

    private static ConcurrentHashMap<String,Integer> pendingItems = new ConcurrentHashMap<>();

    /**
     * 标记准备发送请求的item
     */
    public static void markPending(String key) {
        // <key, status> , status:1, pending
        pendingItems.put(key, 1);
    }

    /**
     * 将对应key的item从等待队列移除
     */
    public static void unmark(String key){
        pendingItems.remove(key);
    }

    /**
     * 获取单个item的恢复状态，未标记时返回-1
     */
    public static Integer getItemStatus(String key){
        // Returns 1 for a marked key and -1 otherwise; marking a key twice still gives 1.
        if(pendingItems.containsKey(key)){
            return pendingItems.get(key);
        } else {
            return -1;
        }
    }

}
