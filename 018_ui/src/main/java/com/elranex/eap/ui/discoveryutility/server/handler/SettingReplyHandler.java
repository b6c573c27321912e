/*
 * Processes a device's answer to a setting push and ends that AP's configuration round. The
 * cleanup steps run first and unconditionally, before the reply is even read. The reply body then
 * decides the outcome. A missing body, a non-zero error code or an unexpected sequence id gives
 * SETTING_FAIL; only a clean reply gives SETTING_SUCCEED. Either result is queued as an UPDATE for
 * the stored AP model.
 */
package com.elranex.eap.ui.discoveryutility.server.handler;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.ForgetType;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapConfigRespBody;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.ui.discoveryutility.messaging.MessageQueue;
import com.elranex.eap.ui.discoveryutility.messaging.MessageType;
import com.elranex.eap.ui.discoveryutility.messaging.QueuedMessage;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APStatus;
import com.elranex.eap.ui.discoveryutility.store.ApRepository;
import com.elranex.eap.ui.discoveryutility.store.RetryCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a device's reply to settings: the AP is forgotten without reset, its setting dropped
 * from the store and its counter cleared, then the result is reported.
 */
public class SettingReplyHandler extends AbstractEventHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	protected void handleEvent(Event event) {
		String mac = event.getDeviceId();

		// The forget event is published before the reply is inspected, so it goes out whatever the
		// outcome.
		NetEventUtil.publish(EventType.EVENT_FORGET, ForgetType.class, ForgetType.FORGET_NO_RESET, mac);

		// The stored setting is dropped, so it is not sent again.
		ApRepository.removeSetting(mac);
		// Once the counter and setting are removed, SettingPublishHandler treats any later publish
		// event for this MAC as a failure.
		RetryCounter.removeCounter(mac);

		// The content is assumed to be an EapMessage; only its body is null-checked.
		EapMessage message = (EapMessage) event.getIn().getMessageContent();
		EapConfigRespBody body = (EapConfigRespBody) message.getBody();
		
		if (body == null) {
			logger.debug("Error when parsing config response.");
			markSettingResult(mac, false);
			return;
		}

		// A non-zero error code fails regardless of the sequence id.
		if (body.getErrcode() != 0) {
			markSettingResult(mac, false);
		} else {
			// Only a reply with sequence id 1024 counts as success.
			if (body.getSequenceId() != 1024) {
				markSettingResult(mac, false);
				return;
			}
			markSettingResult(mac, true);
		}
	}

	@Override
	protected Message createMessage() {
		return null;
	}

	/**
	 * The two branches differ only in the status they set. With no stored AP model nothing is
	 * queued, and an interrupted enqueue is logged and otherwise ignored.
	 */
	private void markSettingResult(String mac, boolean succeed) {
		APModel model = ApRepository.getAp(mac);

		if (model == null) {
			return;
		}

		if (succeed) {
			model.setStatus(APStatus.SETTING_SUCCEED.getName());
			
			QueuedMessage message = new QueuedMessage(mac, MessageType.UPDATE, model);
			try {
				MessageQueue.enqueue(message);
			} catch (InterruptedException ex) {
				logger.error("Exception: ", ex);
				return;
			}

		} else {
			model.setStatus(APStatus.SETTING_FAIL.getName());

			QueuedMessage message = new QueuedMessage(mac, MessageType.UPDATE, model);
			try {
				MessageQueue.enqueue(message);
			} catch (InterruptedException ex) {
				logger.error("Exception: ", ex);
				return;
			}
		}
	}
}
