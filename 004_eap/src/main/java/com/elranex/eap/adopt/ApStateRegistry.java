/*
 * Process-wide static registry mapping a MAC string to its PreAdoptSender, held in a concurrent
 * map. get creates an entry on a miss before reading it. remove drops an entry without shutting
 * its sender down, while clearAll shuts down every sender before emptying the map.
 */
package com.elranex.eap.adopt;

import com.elranex.eap.net.netty.server.adopt.PreAdoptSender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * registry to record ap states.
 */
public class ApStateRegistry {

    private static final Map<String, PreAdoptSender> registry = new ConcurrentHashMap<>();

    public static boolean isRegistered(String mac) {
        return registry.containsKey(mac);
    }

    public static PreAdoptSender get(String mac) {
        if (!isRegistered(mac)) {
            create(mac);
        }
        return registry.get(mac);
    }

    public synchronized static void create(String mac) {
        PreAdoptSender pas = new PreAdoptSender(mac);
        // Overwrites any sender already stored for this mac, and the replaced one is not shut
        // down.
        registry.put(mac, pas);
    }

    public static void remove(String mac) {
        registry.remove(mac);
    }

    public static void clearAll() {
        for (Map.Entry<String, PreAdoptSender> pa : registry.entrySet()) {
            pa.getValue().shutdown();
        }
        registry.clear();
    }
}
