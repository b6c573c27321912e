/*
 * Handles an event whose message content is an Authentication. It looks up the device for the
 * event's MAC, opens an adopt connection for that MAC in ApConnectionHolder, and then hands the
 * device to the adopt service. Events with any other content are ignored.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Authentication;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.net.context.ApConnectionHolder;
import com.elranex.eap.net.service.EapAdoptServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FIXME adopt 连接创建，同时有2个ap过来了怎么办？
 */
public class NetAdoptEventListener extends AbstractEventHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void handleEvent(Event event) {
        Message msg = event.getIn();

        if (msg.getMessageContent() instanceof Authentication) {
            String mac = event.getDeviceId();

            // get device
            AbstractDevice device = DeviceContext.getDevice(mac);

            // init adopt connection
            ApConnectionHolder.initAdoptConnection(mac);

            // The adopt connection for this MAC is set up before adopt is called, so the service
            // runs after that connection entry exists.
            EapAdoptServiceImpl.getInstance().adopt(device);
        }
    }

    @Override
    protected Message createMessage() {
        return null;
    }

}
