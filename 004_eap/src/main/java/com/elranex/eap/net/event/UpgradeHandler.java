/*
 * For an event carrying an UpgradeMsg, passes its MAC list and file content to the UpgradeManager
 * singleton in one call; any other content is ignored.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.UpgradeMsg;
import com.elranex.eap.adopt.UpgradeManager;

public class UpgradeHandler extends AbstractEventHandler {

    @Override
    protected void handleEvent(Event event) {
        Message in = event.getIn();
        if (in.getMessageContent() instanceof UpgradeMsg) {
            UpgradeMsg upgradeMsg = (UpgradeMsg) in.getMessageContent();
            // The event's own device id is not used; the targets come only from the message's MAC
            // list.
            UpgradeManager.getInstance().sendBytes(upgradeMsg.getMacList(), upgradeMsg.getFileContent());
        }
    }

    @Override
    protected Message createMessage() {
        return null;
    }
}
