package com.elranex.eap.net.event;

import com.elranex.eap.device.EventType;

/**
 * Publishes device events from the network layer; the work is done by {@link NetEventUtil}.
 */
public class EventPublisher {

    private EventPublisher() {

    }

    /**
     * Publishes the event for the device; a null settingContent sends an empty message.
     */
    public static void publish(EventType eventType, Class<? extends Object> settingType, Object settingContent, String deviceId) {
        NetEventUtil.publish(eventType, settingType, settingContent, deviceId);
    }

    /**
     * Same as {@link #publish}.
     */
    public static void send(EventType eventType, Class<? extends Object> settingType, Object settingContent, String deviceId) {
        NetEventUtil.publish(eventType, settingType, settingContent, deviceId);
    }

}
