/*
 * Logs the event's device id and forcibly disconnects that device, whatever the message content
 * is.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.net.session.ConnectionCloser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearApHandler extends AbstractEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(ClearApHandler.class);

    @Override
    protected void handleEvent(Event event) {
        String mac = event.getDeviceId();
        logger.debug("Clear ap, mac is {}", mac);

        // forceDisconnect closes both channels and drops the manage entry, the device record and
        // the session, all under the device's lock.
        ConnectionCloser.forceDisconnect(mac);
    }

    @Override
    protected Message createMessage() {
        return null;
    }
}
