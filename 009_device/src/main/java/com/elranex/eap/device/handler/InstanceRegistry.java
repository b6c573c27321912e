/*
 * Keeps one handler object per handler class, creating it by reflection on first request and
 * returning that same object on later calls.
 */
package com.elranex.eap.device.handler;

import java.util.HashMap;
import java.util.Map;

public class InstanceRegistry {

    private static Map<Class<? extends MessageEventHandler> , MessageEventHandler> instances;

    static {
        instances = new HashMap<>();
    }

    public static MessageEventHandler getInstance(Class<? extends MessageEventHandler> clazz) throws InstantiationException, IllegalAccessException {
        if(instances.containsKey(clazz)){
            return instances.get(clazz);
        }
        // This needs an accessible no-argument constructor; if creation throws, nothing is cached,
        // so the next call tries again.
        MessageEventHandler instance = clazz.newInstance();
        instances.put(clazz,instance);

        return instance;
    }
}
