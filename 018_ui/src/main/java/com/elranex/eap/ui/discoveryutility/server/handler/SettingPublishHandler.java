/*
 * Sends a stored AP setting to its device, with a bounded number of attempts per MAC. A send
 * happens only when the setting exists, is CONFIGURING, and the MAC's retry count is present and
 * below MAX_RETRIES. The count is incremented before each send. In every other case the AP model
 * is marked SETTING_FAIL and queued as an UPDATE.
 */
package com.elranex.eap.ui.discoveryutility.server.handler;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.ui.discoveryutility.messaging.MessageQueue;
import com.elranex.eap.ui.discoveryutility.messaging.MessageType;
import com.elranex.eap.ui.discoveryutility.messaging.QueuedMessage;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APSetting;
import com.elranex.eap.ui.discoveryutility.model.APStatus;
import com.elranex.eap.ui.discoveryutility.store.ApRepository;
import com.elranex.eap.ui.discoveryutility.store.RetryCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingPublishHandler extends AbstractEventHandler {

	private final Logger	logger				= LoggerFactory.getLogger(getClass());

	/**
	 * Example: a count of 2 still publishes and becomes 3; the next event sees 3, removes the
	 * counter and fails.
	 */
	private static final int	MAX_RETRIES	= 3;

	@Override
	protected void handleEvent(Event event) {
		String mac = event.getDeviceId();

		APSetting ap = ApRepository.getSetting(mac);

		// A missing setting is reported as a failure rather than ignored.
		if (ap == null) {
			markSettingFailed(mac);
			return;
		}

		if (ap.getStatus().equals(APStatus.CONFIGURING)) {
			logger.debug("publish setting event for mac: " + mac);
			Integer count = RetryCounter.getCount(mac);

			if (count == null || count >= MAX_RETRIES) {

				// With the counter removed, any later event for this MAC also finds no counter and
				// fails unless the counter is reset again.
				RetryCounter.removeCounter(mac);

				// No counter or retries used up: report the setting as failed.
				markSettingFailed(mac);
				return;
			}

			RetryCounter.increment(mac);
			// Publishes the stored config body as EVENT_SETTING addressed to this MAC.
			NetEventUtil.publish(EventType.EVENT_SETTING, EapConfigBody.class, ap.getBody(), mac);
		} else {
			markSettingFailed(mac);
			logger.debug("Invalid status for ap setting: " + mac);
		}

	}

	@Override
	protected Message createMessage() {
		return null;
	}

	/**
	 * Does nothing when no AP model is stored for the MAC.
	 */
	private void markSettingFailed(String mac) {
		APModel model = ApRepository.getAp(mac);

		if (model == null) {
			return;
		}

		model.setStatus(APStatus.SETTING_FAIL.getName());

		QueuedMessage message = new QueuedMessage(mac, MessageType.UPDATE, model);
		try {
			MessageQueue.enqueue(message);
		} catch (InterruptedException ex) {
			logger.error("Exception: ", ex);
		}
	}
}
