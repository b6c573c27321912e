/*
 * For the event's MAC, looks up the device, builds an inform response from it with MessageFactory
 * and sends it to that MAC through the manage service's informReply.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.net.service.EapManageServiceImpl;
import com.elranex.eap.messaging.MessageFactory;

/**
 * 回复一个 inform reply 给 ap
 */
public class NetInfoEventListener extends AbstractEventHandler {

    @Override
    protected void handleEvent(Event event) {
        String mac = event.getDeviceId();
        AbstractDevice device = DeviceContext.getDevice(mac);
        EapMessage message = MessageFactory.buildInformResponse(device);
        // This handler acts on every event it receives without checking the message content.
        EapManageServiceImpl.getInstance().informReply(mac, message);
    }

    @Override
    protected Message createMessage() {
        return null;
    }

}
