/*
 * Starts the upgrade timeout clock for a device once its upgrade file has been sent, which is
 * signalled by an event with null message content; any non-null content is only logged.
 */
package com.elranex.eap.monitor.monitor.handler;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.monitor.monitor.upgrade.FileCheckRegistry;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeStartTimes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTimeoutHandler extends AbstractEventHandler {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    protected void handleEvent(Event event) {
        if (event.getIn().getMessageContent() == null) {
            // send file success and time count begins
            logger.debug("start to calc timeout, mac: " + event.getDeviceId());
            // only start the count when no file status is recorded yet
            if (!FileCheckRegistry.hasStatus(event.getDeviceId())) {
                // If UpgradeReplyHandler has already set a file status for the mac, the reply
                // arrived first and removed its start time, so no start time is recorded here.
                UpgradeStartTimes.markStart(event.getDeviceId());
            }
        } else {
            logger.debug("get an illegal upgrade timeout msg for mac : " + event.getDeviceId());
        }
    }

    @Override
    protected Message createMessage() {
        return null;
    }
}
