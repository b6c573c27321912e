/*
 * Handles a clear-AP event by logging the event's MAC at debug level and passing it to
 * ApContextUtil.destroyConnectedAp. The event's message is not read.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.net.context.ApContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetClearApEventListener extends AbstractEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(NetClearApEventListener.class);

    @Override
    protected void handleEvent(Event event) {
        String mac = event.getDeviceId();

        logger.debug("Clear ap , mac : " + mac);

        ApContextUtil.destroyConnectedAp(mac);
    }

    @Override
    protected Message createMessage() {
        return null;
    }

}
