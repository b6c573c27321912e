/*
 * For an event carrying an AuthorizationBody, looks up the device and builds a portal-auth message
 * from the device and body with MessageFactory. It sends that message through the UpgradeManager
 * singleton to the event's device id. Any other content is ignored.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.AuthorizationBody;
import com.elranex.eap.adopt.UpgradeManager;
import com.elranex.eap.messaging.MessageFactory;

public class AuthorizationHandler extends AbstractEventHandler {

    @Override
    protected void handleEvent(Event event) {
        Message in = event.getIn();
        if (in.getMessageContent() instanceof AuthorizationBody) {
            AuthorizationBody body = (AuthorizationBody) in.getMessageContent();
            // There is no null check, so MessageFactory receives whatever DeviceContext returns
            // for the id.
            AbstractDevice device = DeviceContext.getDevice(event.getDeviceId());

            EapMessage msg = MessageFactory.buildPortalAuth(device, body);
            UpgradeManager manager = UpgradeManager.getInstance();
            manager.sendMessage(event.getDeviceId(), msg);
        }
    }

    @Override
    protected Message createMessage() {
        return null;
    }
}
