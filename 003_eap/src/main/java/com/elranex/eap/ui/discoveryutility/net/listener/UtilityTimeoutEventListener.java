/*
 * Maps a device timeout to an AP status change queued for EventProcessService. A pending timeout
 * marks the AP SETTING_FAIL and queues a DELETE, which removes it from the discovered list. An
 * adopt timeout queues ADOPT_TIMEOUT and a connected timeout queues SETTING_FAIL, both as UPDATEs.
 * Any stored setting for the MAC is then dropped.
 */
package com.elranex.eap.ui.discoveryutility.net.listener;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.TimeoutType;
import com.elranex.eap.ui.discoveryutility.context.DiscoveredAPContext;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APStatus;
import com.elranex.eap.ui.discoveryutility.msgqueue.EventQueueManager;
import com.elranex.eap.ui.discoveryutility.msgqueue.MsgEvent;
import com.elranex.eap.ui.discoveryutility.msgqueue.UEventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilityTimeoutEventListener extends AbstractEventHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Override
	protected void handleEvent(Event event){
		// Assumes the event content is a TimeoutType. Any other type throws ClassCastException.
		TimeoutType tt = (TimeoutType) event.getIn().getMessageContent();
		String mac = event.getDeviceId();
		APModel ap = DiscoveredAPContext.getAp(mac);
		// An unknown MAC returns here, before removeSetting, so any setting stored for it is kept.
		if(ap == null){
			return;
		}
		if (tt.equals(TimeoutType.PENDING_TIMEOUT)) {
            logger.debug("Remove pending time out ap for mac: " + mac);
			ap.setStatus(APStatus.SETTING_FAIL.getName());
			offerMessage(mac, UEventType.DELETE, ap);
		} else if (tt.equals(TimeoutType.ADOPT_TIMEOUT)) {
            logger.debug("Adopt time out for mac: " + mac);
			ap.setStatus(APStatus.ADOPT_TIMEOUT.getName());
			offerMessage(mac, UEventType.UPDATE, ap);
		} else if (tt.equals(TimeoutType.CONNECTED_TIMEOUT)){
            logger.debug("Manage time out for mac: " + mac);
			ap.setStatus(APStatus.SETTING_FAIL.getName());
			offerMessage(mac, UEventType.UPDATE, ap);
		} else {
		    logger.debug("Invalid time out event type for mac: " + mac);
        }

        // Runs for every known MAC, including unrecognised timeout types.
        DiscoveredAPContext.removeSetting(mac);
	}

	@Override
	protected Message createMessage() {
		return null;
	}
	
	/**
	 * An interrupt is only logged, and a false result from a full queue is ignored.
	 */
	private void offerMessage(String mac, UEventType type, APModel apModel){
		MsgEvent msg = new MsgEvent(mac, type, apModel);
        try {
            EventQueueManager.offerMsg(msg);
        } catch (InterruptedException e) {
        	logger.error("Exception: ", e);
        }
	}
}
