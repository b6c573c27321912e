/*
 * Handles adopt-failure events for APs the utility already knows. It looks the AP up in
 * DiscoveredAPContext by the event's device id and changes that shared model's status in place. It
 * then queues an UPDATE event that carries the same object.
 */
package com.elranex.eap.ui.discoveryutility.net.listener;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.ui.discoveryutility.context.DiscoveredAPContext;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APStatus;
import com.elranex.eap.ui.discoveryutility.msgqueue.EventQueueManager;
import com.elranex.eap.ui.discoveryutility.msgqueue.MsgEvent;
import com.elranex.eap.ui.discoveryutility.msgqueue.UEventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On adopt failure: marks a known AP as ADOPT_FAIL and notifies the GUI; unknown MACs are ignored.
 */
public class UtilityAdoptFailEventListener extends AbstractEventHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	protected void handleEvent(Event event) {
		String mac = event.getDeviceId();
		// A MAC the context does not know ends the handling here: no status change and nothing
		// queued.
		APModel ap = DiscoveredAPContext.getAp(mac);
		if (ap == null) {
			return;
		}
		// The change is made on the shared model, so the context shows ADOPT_FAIL even if queuing
		// below fails.
		ap.setStatus(APStatus.ADOPT_FAIL.getName());

		MsgEvent msg = new MsgEvent(mac, UEventType.UPDATE, ap);
		try {
			EventQueueManager.offerMsg(msg);
		} catch (InterruptedException e) {
			// On interrupt the event is only logged and dropped.
			logger.error("Exception: ", e);
		}
	}

	@Override
	protected Message createMessage() {
		// No message is built for this event.
		return null;
	}
}
