/*
 * Static entry point that wraps a type, payload and MAC into an Event and passes it to
 * DeviceContext.knock. IpChangeHandler and both timeout checkers raise their timeout events
 * through it.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventNotifier {

    private static Logger logger = LoggerFactory.getLogger(EventNotifier.class);

    private EventNotifier() {
    }

    public static void fireNetEvent(
            EventType type, Class<?> messageType, Object content, String macId) {
        Event event;
        // A null content produces an empty Message and messageType is not used; otherwise the
        // Message carries both the type and the content.
        if (content == null) {
            event = new Event(type, macId, new Message());
        } else {
            event = new Event(type, macId, new Message(messageType, content));
        }

        logger.debug("Net event knock: event type {} for mac {} ", type, macId);
        DeviceContext.knock(event);
    }
}
