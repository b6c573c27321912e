/*
 * Concrete device whose dispatch looks up the listeners registered in EventLoop for the event's
 * type and calls each one in list order.
 */
package com.elranex.eap.device;

import com.elranex.eap.device.listener.AbstractListener;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 设备的具体实现，将事件分发给已注册的监听器
 * 
 */
public class ActiveDevice extends AbstractDevice {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void dispatch(Event event) {
        /** add new event listener by calling addEventListener method */

        ArrayList<AbstractListener> listeners = EventLoop.getEventListeners(event.getType());
        // A type with no registered listeners gives null or an empty list; both end here with only
        // a debug log.
        if (CollectionUtils.isEmpty(listeners)) {
            logger.debug("no listener for event " + event + ", for mac: " + event.getDeviceId());
            return;
        }

        // Every listener gets the same event object, so anything one listener sets on it is
        // visible to the listeners after it.
        for (EventListener listener : listeners) {
            logger.debug("listener : " + listener.getClass() + ", for mac: " + event.getDeviceId());
            /** 同一事件可能由多个listener加以处理 */
            listener.handle(event);
        }
    }
}
