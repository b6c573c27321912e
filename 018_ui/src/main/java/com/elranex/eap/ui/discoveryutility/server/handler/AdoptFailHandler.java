/*
 * Handles an adopt-failure event by marking the stored AP model as adopt-failed and queueing it on
 * MessageQueue as an UPDATE message for its MAC.
 */
package com.elranex.eap.ui.discoveryutility.server.handler;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.ui.discoveryutility.messaging.MessageQueue;
import com.elranex.eap.ui.discoveryutility.messaging.MessageType;
import com.elranex.eap.ui.discoveryutility.messaging.QueuedMessage;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APStatus;
import com.elranex.eap.ui.discoveryutility.store.ApRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdoptFailHandler extends AbstractEventHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	protected void handleEvent(Event event) {
		String mac = event.getDeviceId();

		APModel model = ApRepository.getAp(mac);
		// Events for a MAC with no stored AP are ignored and nothing is queued.
		if (model == null) {
			return;
		}

		model.setStatus(APStatus.ADOPT_FAIL.getName());

		QueuedMessage message = new QueuedMessage(mac, MessageType.UPDATE, model);
		// An interrupted enqueue is only logged, but the model's status has already been changed.
		try {
			MessageQueue.enqueue(message);
		} catch (InterruptedException ex) {
			logger.error("Exception: ", ex);
		}
	}

	@Override
	protected Message createMessage() {
		return null;
	}
}
