/*
 * On an IP change, tears down the device's connections and then raises an EVENT_TIMEOUT carrying
 * IPCHANGE_TIMEOUT for the same MAC.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.TimeoutType;
import com.elranex.eap.net.session.ConnectionCloser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpChangeHandler extends AbstractEventHandler {

    Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected void handleEvent(Event event) {
        String mac = event.getDeviceId();

        // Teardown comes first, so whatever handles the timeout event finds the session, manage
        // entry and device record already removed.
        ConnectionCloser.forceDisconnect(mac);
        EventNotifier.fireNetEvent(EventType.EVENT_TIMEOUT, TimeoutType.class, TimeoutType.IPCHANGE_TIMEOUT, mac);
    }

    @Override
    protected Message createMessage() {
        return null;
    }
}
