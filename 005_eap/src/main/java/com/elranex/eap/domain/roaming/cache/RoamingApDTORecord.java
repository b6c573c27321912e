/*
 * A process-wide static cache of RoamingApDTO entries keyed by BSSID, backed by a
 * ConcurrentHashMap so that calls from several threads keep the map consistent. The entries stored
 * are the callers' own mutable objects and are handed back as they are, so a change to a returned
 * entry changes the cached entry. Get, update and create reject a null or empty bssid. The MAC
 * lookups scan every entry, so they cost time in proportion to the size of the cache.
 */
package com.elranex.eap.domain.roaming.cache;

import com.elranex.eap.domain.roaming.bean.RoamingApDTO;
import com.elranex.eap.domain.roaming.bean.RoamingRelatedApDTO;
import org.apache.commons.lang.StringUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.CollectionUtils;

public class RoamingApDTORecord {
    //key: bssid
    private static ConcurrentHashMap<String, RoamingApDTO> roamingApMap = new ConcurrentHashMap<>();

    public static RoamingApDTO getRoamingAp(String bssid) {
        if (StringUtils.isEmpty(bssid)) {
            return null;
        }
        return roamingApMap.get(bssid);
    }

    public static void updateRoamingAp(String bssid, RoamingApDTO roamingAp) {
        if (StringUtils.isEmpty(bssid)) {
            return;
        }
        // ConcurrentHashMap rejects null values, so a null roamingAp throws NullPointerException.
        roamingApMap.put(bssid, roamingAp);
    }

    public static RoamingApDTO createRoamingAp(String bssid, RoamingApDTO roamingAp) {
        if (StringUtils.isEmpty(bssid)) {
            return null;
        }
        // Returns the entry already stored for this bssid, or null if the new one was inserted. An
        // empty bssid also returns null, so null alone does not prove the insert happened.
        RoamingApDTO result = roamingApMap.putIfAbsent(bssid, roamingAp);
        return result;
    }

    public static void removeRoamingAp(String bssid) {
        // This method has no empty check: a null bssid makes ConcurrentHashMap throw
        // NullPointerException, while an empty one simply matches nothing.
        roamingApMap.remove(bssid);
    }

    public static Set<String> getBssidListByMac(String mac) {
        if (StringUtils.isEmpty(mac)) {
            // An empty mac gives null, but a MAC with no entries gives an empty set, so callers
            // must handle both.
            return null;
        }
        Set<String> result = new HashSet<>();
        for (Map.Entry<String, RoamingApDTO> entry : roamingApMap.entrySet()) {
            if (null != entry.getValue() && mac.equals(entry.getValue().getMac())) {
                result.add(entry.getValue().getBssid());
            }
        }
        return result;
    }

    /**
     * 获取与该Ap配置相关的bssid（即该ap和这些bssid对应的ap相邻）
     */
    public static Set<String> getRelevantBssidList(String mac) {
        if (StringUtils.isEmpty(mac)) {
            return null;
        }
        Set<String> result = new HashSet<>();
        // Iteration is weakly consistent, so entries added or removed during the scan may or may
        // not be seen.
        for (Map.Entry<String, RoamingApDTO> entry : roamingApMap.entrySet()) {
            RoamingApDTO roamingApDTO = entry.getValue();
            if (null == roamingApDTO) {
                continue;
            }
            // Example: AP A owns b1 and b2, and entry b3 of AP C lists A in its apList, so the
            // result is {b1, b2, b3}. An entry owned by the MAC is added without checking its
            // neighbors.
            if (mac.equals(roamingApDTO.getMac())) {
                result.add(roamingApDTO.getBssid());
            } else if (!CollectionUtils.isEmpty(roamingApDTO.getApList())) {
                for (RoamingRelatedApDTO tempApDTO : roamingApDTO.getApList()) {
                    // The loop keeps going after a match, and the Set keeps a single copy of the
                    // bssid.
                    if (mac.equals(tempApDTO.getMac())) {
                        result.add(roamingApDTO.getBssid());
                    }
                }
            }
        }
        return result;
    }

    public static void removeAll() {
        roamingApMap.clear();
    }
}
