/*
 * Handles a reboot-timeout event by passing the event's MAC to ApContextUtil.destroyConnectedAp,
 * the same call the clear-AP listener makes. The event message is ignored.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.net.context.ApContextUtil;

public class NetRebootTimeoutEventListener extends AbstractEventHandler {

    @Override
    protected void handleEvent(Event event) {
        ApContextUtil.destroyConnectedAp(event.getDeviceId());
    }

    @Override
    protected Message createMessage() {
        return null;
    }

}
