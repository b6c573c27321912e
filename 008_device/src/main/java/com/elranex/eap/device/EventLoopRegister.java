/*
 * Registers a listener class for an event type by getting an instance from EventListenerFactory
 * and adding it to EventLoop.
 */
package com.elranex.eap.device;

import com.elranex.eap.device.listener.AbstractListener;
import com.elranex.eap.device.listener.EventListenerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注册事件处理器
 */
public class EventLoopRegister {

    private Logger logger = LoggerFactory.getLogger(getClass());

    public void register(EventType eventType, Class<? extends AbstractListener> listener) {
        logger.debug("register listener : " + listener);
        try {
            EventLoop.addEventListener(eventType, EventListenerFactory.getListenerByClass(listener));
        } catch (Exception e) {
            // Any failure is only logged, so the caller carries on and the type simply lacks this
            // listener.
            logger.warn("net event register exception : ", e);
        }
    }

}
