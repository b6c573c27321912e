/*
 * Keeps the latest message map for each RecordStatus, per AP MAC, in a static map shared by all
 * callers. Writers add one status at a time through putEntry, which creates the per-MAC map on
 * first use, or replace the whole map with putEntries. Readers take the PENDING-or-BACKUP payload
 * via getPayload and the SENDING one via getSending, and retainSending prunes a MAC's map down to
 * its SENDING message.
 */
package com.elranex.eap.monitor.session.cache;

import com.elranex.eap.monitor.record.RecordStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionCache {

    /**
     * Only the outer map is concurrent. Inner maps from newEntries are synchronized HashMaps.
     */
    private static Map<String, Map<RecordStatus, Map<String, Object>>> sessions = new ConcurrentHashMap<String, Map<RecordStatus,Map<String,Object>>>();
    
    /**
     * Initial capacities for the per-MAC status map and for each payload map; they only size the
     * HashMaps and cap nothing.
     */
    private static int entryCapacity = 4;
    private static int payloadCapacity = 128;
    
    /**
     * 获取指定AP的会话缓存，
     * @param mac AP mac地址
     * @return
     */
    public static Map<RecordStatus, Map<String, Object>> getEntries(String mac) {
        return sessions.get(mac);
    }

    /**
     * 获取当前指定AP的实际消息内容，pending或backup状态的。
     * @param mac AP mac地址
     * @return
     */
    public static Map<String, Object> getPayload(String mac)  {
        Map<String, Object> payload = null;
        Map<RecordStatus, Map<String, Object>> entries = getEntries(mac);
        if(null != entries) {
            // PENDING wins over BACKUP when both exist; the result is null for an unknown MAC or
            // when neither status is present.
            payload = entries.get(RecordStatus.PENDING);
            if(null == payload) {
                payload = entries.get(RecordStatus.BACKUP);
            }
        }
        
        return payload;
    }
    
    /**
     * 获取当前指定AP的真实消息体，sending状态的。
     * @param mac AP mac地址
     * @return
     */
    public static Map<String, Object> getSending(String mac)  {
        Map<RecordStatus, Map<String, Object>> entries = getEntries(mac);
        if(null == entries) {
            return null;
        }
        
        return entries.get(RecordStatus.SENDING);
    }
    
    /**
     * 缓存指定AP的会话缓存。
     * @param mac AP mac地址
     * @param entries 新的会话数据。
     */
    public static void putEntries(String mac, Map<RecordStatus, Map<String, Object>> entries) {
        // Stores the given map as is, without wrapping it, so a map not built by newEntries is not
        // synchronized.
        sessions.put(mac, entries);
    }
    
    /**
     * 给指定状态的AP缓存内容中，放入一组。
     * @param mac AP mac地址
     * @param status 状态值
     * @param session 该状态下的要放入的会话内容。
     */
    public static void putEntry(String mac, RecordStatus status, Map<String, Object> session) {
        Map<RecordStatus, Map<String, Object>> entries = getEntries(mac);
        if(null == entries) {
            entries = newEntries();
            // putIfAbsent makes concurrent first writers for one MAC share a single map; the
            // losing thread drops its own map and writes into the winner's.
            Map<RecordStatus, Map<String, Object>> f = sessions.putIfAbsent(mac, entries);
            if(null != f) {
                entries = f;
            }
        }
        
        // An existing message under the same status is overwritten.
        entries.put(status, session);
    }
    
    /**
     * 删除指定AP的缓存会话数据
     * @param mac
     */
    public static void removeEntries(String mac) {
        sessions.remove(mac);
    }
    
    /**
     * 可以指定的AP Entrys中，只保留sending状态的。
     * @param entries
     */
    public static void retainSending(Map<RecordStatus, Map<String, Object>> entries) {
        if(null == entries) {
            return;
        }
        
        // Iterating a Collections.synchronizedMap requires holding its lock; otherwise a
        // concurrent put could break the iteration.
        synchronized(entries) {
            Iterator<Map.Entry<RecordStatus, Map<String, Object>>> it = entries.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<RecordStatus, Map<String, Object>> item = it.next();
                if(!RecordStatus.SENDING.equals(item.getKey())) {
                    it.remove();
                }
            }
        }
    }

    /**
     * 判断当前某个AP是否存在发送中的消息。
     * @param mac AP的Mac地址。
     * @return
     */
    public static boolean hasSending(String mac) {
        return containsSending(getEntries(mac));
    }
    
    /**
     * 判断当前Entries中是否包含发送中的消息。
     * @param entries
     * @return
     */
    public static boolean containsSending(Map<RecordStatus, Map<String, Object>> entries) {
        // A null map, such as the one returned for an unknown MAC, counts as having nothing
        // sending.
        return (null != entries)  && (entries.containsKey(RecordStatus.SENDING));
    }

    /**
     * 创建新的消息容器。
     * @return
     */
    public static Map<RecordStatus, Map<String, Object>> newEntries() {
        return Collections.synchronizedMap(new HashMap<RecordStatus, Map<String, Object>>(entryCapacity));
    }
    
    /**
     * 创建新的消息载体。
     * @return
     */
    public static Map<String, Object> newPayload() {
        // Payload maps are plain HashMaps with no synchronization of their own.
        return new HashMap<String, Object>(payloadCapacity);
    }
}
