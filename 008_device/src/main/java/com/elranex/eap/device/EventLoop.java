/*
 * Static table from event type to the listeners registered for it, shared by every device;
 * ActiveDevice reads it on each dispatch.
 */
package com.elranex.eap.device;

import com.elranex.eap.device.listener.AbstractListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件监听器注册表
 */
public class EventLoop {

    private static Logger logger = LoggerFactory.getLogger(EventLoop.class);

    /** 监听网络事件 */
    private final static HashMap<EventType, ArrayList<AbstractListener>> eventListenersGroup = new HashMap<EventType, ArrayList<AbstractListener>>();

    /**
     * 注册事件监听
     * 
     * @param eventType
     * @param listener
     */
    public static void addEventListener(EventType eventType, AbstractListener listener) {
        logger.debug("Add listener:" + eventType + "@" + listener.getClass());
        // A type's list is made on its first registration; listeners keep registration order, and
        // adding the same listener twice makes it run twice.
        ArrayList<AbstractListener> listeners = eventListenersGroup.get(eventType);
        if (listeners == null) {
            listeners = new ArrayList<AbstractListener>();
            eventListenersGroup.put(eventType, listeners);
        }

        listeners.add(listener);
    }

    /**
     * 获取事件监听器
     * 
     * @param eventType
     * @return 监听列表
     */
    public static ArrayList<AbstractListener> getEventListeners(EventType eventType) {
        // Returns the live list itself, or null when no listener was registered for the type.
        return eventListenersGroup.get(eventType);
    }
}
