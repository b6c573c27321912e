/*
 * Reacts to an event whose message carries an Authentication. It looks up the device by the
 * event's id, registers an adopt connection for that id, and hands the device to the PreAdopter
 * singleton. Events with any other content are ignored, and createMessage returns null.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Authentication;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.adopt.PreAdopter;
import com.elranex.eap.net.session.ConnectionRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationHandler extends AbstractEventHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());


    @Override
    public void handleEvent(Event event) {
        Message in = event.getIn();
        if (in.getMessageContent() instanceof Authentication) {
            String deviceId = event.getDeviceId();
            AbstractDevice device = DeviceContext.getDevice(deviceId);
            // Starts the adopt countdown: once this timestamp is older than adoptChannelTimeout
            // seconds, AdoptTimeoutChecker disconnects the device and fires an ADOPT_TIMEOUT
            // event.
            ConnectionRegistry.addAdoptConnection(deviceId);

            PreAdopter p = PreAdopter.getInstance();
            p.preAdopt(device);
        }
    }

    @Override
    protected Message createMessage() {
        return null;
    }

}
