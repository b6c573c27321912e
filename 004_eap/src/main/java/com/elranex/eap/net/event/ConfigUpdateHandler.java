/*
 * Builds an inform response for the event's device and sends it through the UpgradeManager
 * singleton by MAC, whatever the message content is.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.adopt.UpgradeManager;
import com.elranex.eap.messaging.MessageFactory;

public class ConfigUpdateHandler extends AbstractEventHandler {

    @Override
    protected void handleEvent(Event event) {
        String mac = event.getDeviceId();
        AbstractDevice device = DeviceContext.getDevice(mac);
        // No content type or null device is checked here; the response is built from whatever
        // DeviceContext returns.
        EapMessage msg = MessageFactory.buildInformResponse(device);

        UpgradeManager upgradeManager = UpgradeManager.getInstance();
        upgradeManager.sendMessage(mac, msg);
    }

    @Override
    protected Message createMessage() {
        return null;
    }
}
