/*
 * Pushes a configuration change to an AP. An EapConfigBody in the event becomes a set request for
 * the event's device, which is sent through EapManageServiceImpl.set. The request is built the
 * same way as in the initial-setting listener, but no connection, timeout or pipeline state is
 * touched here.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.net.service.EapManageServiceImpl;
import com.elranex.eap.messaging.MessageFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetSettingEventListener extends AbstractEventHandler {

    private Logger logger = LoggerFactory.getLogger(NetSettingEventListener.class);

    @Override
    public void handleEvent(Event event) {
        Message msg = event.getIn();

        // Anything other than an EapConfigBody is dropped without a log entry or a request.
        if (msg.getMessageContent() instanceof EapConfigBody) {
            EapConfigBody body = (EapConfigBody)msg.getMessageContent();
            logger.debug("SetConfigBody = " + body.toString());
            AbstractDevice device = DeviceContext.getDevice(event.getDeviceId());

            // build eap set request
            EapMessage message = MessageFactory.buildSetRequest(device, body);

            // do set
            EapManageServiceImpl.getInstance().set(event.getDeviceId(), message);
        }
    }

    @Override
    protected Message createMessage() {
        return null;
    }

}
