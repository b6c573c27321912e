/*
 * Turns a forget event into a forget request. It reads the ForgetType from the event's message,
 * builds the request for the event's device, and passes it with the device to the forget service.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.ForgetType;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.net.service.EapForgetServiceImpl;
import com.elranex.eap.messaging.MessageFactory;

public class NetForgetEventListener extends AbstractEventHandler {

    @Override
    public void handleEvent(Event event) {
        // The cast throws ClassCastException if the content is anything other than a ForgetType or
        // null.
        ForgetType type = (ForgetType) event.getIn().getMessageContent();

        AbstractDevice device = DeviceContext.getDevice(event.getDeviceId());

        EapMessage message;
        // Only a non-null type other than FORGET_RESET gives a request without reset. A null
        // content or FORGET_RESET both give reset mode, so a missing type means reset.
        if (type != null && !type.equals(ForgetType.FORGET_RESET)) {
            // forget without reset
            message = MessageFactory.buildForgetRequest(device, false);
        } else {
            // reset mode
            message = MessageFactory.buildForgetRequest(device, true);
        }

        // forget request
        EapForgetServiceImpl.getInstance().forget(device, message);
    }

    @Override
    protected Message createMessage() {
        return null;
    }

}
