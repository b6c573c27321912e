/*
 * Reacts to a timeout event for a stored AP. It sets a status that depends on the kind of timeout,
 * queues the model on MessageQueue, and then removes the AP from ApRepository. A pending timeout
 * marks the AP unreachable and is queued with the PENDING_TIMEOUT type. Adopt and connected
 * timeouts are queued as UPDATE, with ADOPT_TIMEOUT and SETTING_FAIL status respectively.
 */
package com.elranex.eap.ui.discoveryutility.server.handler;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.TimeoutType;
import com.elranex.eap.ui.discoveryutility.messaging.MessageQueue;
import com.elranex.eap.ui.discoveryutility.messaging.MessageType;
import com.elranex.eap.ui.discoveryutility.messaging.QueuedMessage;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APStatus;
import com.elranex.eap.ui.discoveryutility.store.ApRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeoutHandler extends AbstractEventHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	protected void handleEvent(Event event) {
		// The timeout kind arrives as the event content, and the device id serves as the MAC.
		TimeoutType type = (TimeoutType) event.getIn().getMessageContent();

		String mac = event.getDeviceId();

		APModel model = ApRepository.getAp(mac);
		// Timeouts for MACs that are no longer stored are dropped before any status change or
		// removal.
		if (model == null) {
			return;
		}

		if (type.equals(TimeoutType.PENDING_TIMEOUT)) {
			logger.debug("Remove pending time out ap for mac: " + mac);

			model.setStatus(APStatus.AP_UNREACHABLE.getName());
			publishUpdate(mac, MessageType.PENDING_TIMEOUT, model);
		} else if (type.equals(TimeoutType.ADOPT_TIMEOUT)) {
			logger.debug("Adopt time out for mac: " + mac);

			model.setStatus(APStatus.ADOPT_TIMEOUT.getName());
			publishUpdate(mac, MessageType.UPDATE, model);
		} else if (type.equals(TimeoutType.CONNECTED_TIMEOUT)) {
			logger.debug("Manage time out for mac: " + mac);

			model.setStatus(APStatus.SETTING_FAIL.getName());
			publishUpdate(mac, MessageType.UPDATE, model);
		} else {
			logger.debug("Invalid time out event type for mac: " + mac);
		}

		// The AP is removed whichever branch ran, and only after its message has been queued.
		ApRepository.removeAp(mac);
	}

	@Override
	protected Message createMessage() {
		return null;
	}

	/**
	 * If queueing is interrupted, the error is logged and the caller still goes on to remove the
	 * AP.
	 */
	private void publishUpdate(String mac, MessageType type, APModel model) {
		QueuedMessage message = new QueuedMessage(mac, type, model);
		try {
			MessageQueue.enqueue(message);
		} catch (InterruptedException ex) {
			logger.error("Exception: ", ex);
		}
	}
}
