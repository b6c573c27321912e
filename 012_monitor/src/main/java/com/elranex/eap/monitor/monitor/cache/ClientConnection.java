/*
 * Counts connected clients per AP radio, keyed by AP MAC and radio id joined with "#", for example
 * "AA-BB#1"; a key never added reads as zero.
 */
package com.elranex.eap.monitor.monitor.cache;

import com.elranex.eap.domain.eap.Client;

import java.util.HashMap;
import java.util.Map;

/**
 * 按 apMac#radioId 统计客户端连接数
 */
public class ClientConnection {
    private Map<String, Integer> counts = new HashMap<>();

    public void addClient(Client client) {
        // Each call adds one, so adding the same client twice counts it twice.
        String key = client.getApMac() + "#" + client.getRadioId();
        Integer count = counts.get(key);
        if (count != null) {
            counts.put(key, count + 1);
        } else {
            counts.put(key, 1);
        }
    }

    public int getCount(String apMac, int radioId) {
        Integer count = counts.get(apMac + "#" + radioId);
        if (count == null) {
            return 0;
        }
        return count;
    }

}
