/*
 * Forwards a configuration to a device. For an event carrying an EapConfigBody, it builds a set
 * request for the device and sends it through the UpgradeManager singleton, addressed by the
 * event's device id. A device that DeviceContext cannot find is logged as a warning and skipped,
 * and events with other content do nothing.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.adopt.UpgradeManager;
import com.elranex.eap.messaging.MessageFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigPushHandler extends AbstractEventHandler {

    private Logger logger = LoggerFactory.getLogger(ConfigPushHandler.class);

    @Override
    public void handleEvent(Event event) {
        Message in = event.getIn();
        if (in.getMessageContent() instanceof EapConfigBody) {
            EapConfigBody config = (EapConfigBody) in.getMessageContent();
            AbstractDevice device = DeviceContext.getDevice(event.getDeviceId());

            // DeviceContext can return null for an unknown id; here that case only logs a warning,
            // and no message is built or sent.
            if (device != null) {
                EapMessage msg =  MessageFactory.buildSetRequest(device, config);
                UpgradeManager manager = UpgradeManager.getInstance();
                manager.sendMessage(event.getDeviceId(), msg);
            } else {
                logger.warn("Can't find {} by 'DeviceContext'.", event.getDeviceId());
            }

        }
    }

    @Override
    protected Message createMessage() {
        return null;
    }
}
