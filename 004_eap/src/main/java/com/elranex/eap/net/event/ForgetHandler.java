/*
 * Sends a forget request to the event's device. A missing or FORGET_RESET type selects the true
 * variant of the request, and any other type selects false. The request goes through the
 * DeviceMessageSender singleton, which is given the device object.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.ForgetType;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.adopt.DeviceMessageSender;
import com.elranex.eap.messaging.MessageFactory;

public class ForgetHandler extends AbstractEventHandler {

    @Override
    public void handleEvent(Event event) {
        // The content is cast without a type check, so content that is not a ForgetType throws
        // ClassCastException; null passes the cast.
        ForgetType type = (ForgetType) event.getIn().getMessageContent();
        AbstractDevice device = DeviceContext.getDevice(event.getDeviceId());

        EapMessage msg;
        // A null content takes the same branch as FORGET_RESET and builds the request with true.
        if (type == null || type.equals(ForgetType.FORGET_RESET)) {
            msg = MessageFactory.buildForgetRequest(device, true);
        } else {
            msg = MessageFactory.buildForgetRequest(device, false);
        }

        DeviceMessageSender.getInstance().handleMessage(device, msg);
    }

    @Override
    protected Message createMessage() {
        return null;
    }
}
