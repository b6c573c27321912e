/*
 * When the event carries an UpgradeMsg, passes its MAC list and file content to the manage
 * service's upgrade call in a single request. Other content is ignored.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.UpgradeMsg;
import com.elranex.eap.net.service.EapManageServiceImpl;

public class NetUpgradeEventListener extends AbstractEventHandler {

    @Override
    protected void handleEvent(Event event) {
        Message msg = event.getIn();

        if (msg.getMessageContent() instanceof UpgradeMsg) {
            UpgradeMsg upgradeMsg = (UpgradeMsg) msg.getMessageContent();
            // The event's own device id is not used here. The targets come only from the message's
            // MAC list.
            EapManageServiceImpl.getInstance().upgrade(
                    upgradeMsg.getMacList(),
                    upgradeMsg.getFileContent()
            );
        }
    }

    @Override
    protected Message createMessage() {
        return null;
    }

}
