/*
 * Handles an adopt-success event. The AP model is marked CONFIGURING and queued as an UPDATE. Then
 * an initial setting sync event is published to the device, the stored setting is also marked
 * CONFIGURING, and the MAC's retry counter is reset.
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

public class AdoptSuccessHandler extends AbstractEventHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Override
	protected void handleEvent(Event event) {
		String mac = event.getDeviceId();

		APModel model = ApRepository.getAp(mac);
		if (model == null) {
			return;
		}

		model.setStatus(APStatus.CONFIGURING.getName());

		QueuedMessage message = new QueuedMessage(mac, MessageType.UPDATE, model);
		try {
			MessageQueue.enqueue(message);
		} catch (InterruptedException ex) {
			logger.error("Exception: ", ex);
			// Returning here means that after an interrupted enqueue no sync is published, the
			// setting is left unchanged and the counter is not reset.
			return;
		}

		sendInitialSync(mac);
		markConfiguring(mac);

		// This is the counter that SettingPublishHandler reads to limit how often a setting is
		// sent.
		RetryCounter.resetCounter(mac);
	}

	@Override
	protected Message createMessage() {
		return null;
	}

	private void sendInitialSync(String mac) {
		EapConfigBody body = new EapConfigBody();
		body.setConfigVersion(null);
		logger.debug("Net setting event knock for mac: " + mac);
		NetEventUtil.publish(EventType.EVENT_INITIAL_SETTING_SYNC, EapConfigBody.class, body, mac);
	}

	/**
	 * Without a stored setting, only a debug line is logged. Otherwise the setting is written back
	 * as CONFIGURING, which is the status SettingPublishHandler requires before it will publish.
	 */
	private void markConfiguring(String mac) {
		APSetting setting = ApRepository.getSetting(mac);
		if (setting == null) {
			logger.debug("Setting not exists for mac: " + mac);
			return;
		}

		setting.setStatus(APStatus.CONFIGURING);
		ApRepository.putSetting(mac, setting);
	}
}
