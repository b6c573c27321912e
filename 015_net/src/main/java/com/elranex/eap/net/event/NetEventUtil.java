/*
 * Static helper that wraps an event type, device id and optional payload into an Event, logs it at
 * debug level and hands it to DeviceContext.knock.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络层的事件通知工具类
 */
public class NetEventUtil {

    private static Logger logger = LoggerFactory.getLogger(NetEventUtil.class);

    private NetEventUtil() {

    }

    public static void publish(EventType eventType, Class<? extends Object> settingType, Object settingContent, String deviceId) {
        Event event;
        // With a null payload an empty Message is sent and settingType is dropped. Otherwise the
        // type and content travel together in the Message.
        if (settingContent == null) {
            event = new Event(eventType, deviceId, new Message());
        } else {
            // settingType is not checked against the type of settingContent.
            event = new Event(eventType, deviceId, new Message(settingType, settingContent));
        }

        logger.debug("Net event knock: " + "event type: " + eventType + ", for mac: " + deviceId);

        DeviceContext.knock(event);
    }

}
