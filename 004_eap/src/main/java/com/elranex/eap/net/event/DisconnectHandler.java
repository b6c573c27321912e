/*
 * Forcibly disconnects the device named by the event's id, regardless of content.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.net.session.ConnectionCloser;

public class DisconnectHandler extends AbstractEventHandler {

    @Override
    protected void handleEvent(Event event) {
        String mac = event.getDeviceId();
        // Same teardown as ClearApHandler, without the debug log.
        ConnectionCloser.forceDisconnect(mac);
    }

    @Override
    protected Message createMessage() {
        return null;
    }

}
