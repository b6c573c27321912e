/*
 * Records a realtime status per device model in a static concurrent map. isUpgrading checks only
 * whether a key is present: any stored status, not just upgrading, makes it true, and only delete
 * clears it.
 */
package com.elranex.eap.monitor.monitor.realtime;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelStatusStore {
    private final static Logger logger = LoggerFactory.getLogger(ModelStatusStore.class);
    private static ConcurrentHashMap<String, RealtimeStatus> modelStatusMap = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<String, RealtimeStatus> getModelStatusMap() {
        return modelStatusMap;
    }

    public static void setModelStatusMap(ConcurrentHashMap<String, RealtimeStatus> modelStatusMap) {
        ModelStatusStore.modelStatusMap = modelStatusMap;
    }

    public static void add(String model, RealtimeStatus status) {
        modelStatusMap.put(model, status);
    }

    public static void delete(String model) {
        modelStatusMap.remove(model);
    }

    public static boolean isUpgrading(String model) {
        return modelStatusMap.get(model) != null;
    }
}
