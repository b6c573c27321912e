/*
 * Turns a discovery message from a device into an APModel in PENDING status and queues it as a
 * DISCOVER message keyed by the MAC in its header. The message, header and body are each
 * null-checked and silently skipped when missing. The model is queued only when the header type
 * equals the DISCOVERY type value; any other type is logged as an error. Unlike the other
 * handlers, it neither reads nor writes ApRepository.
 */
package com.elranex.eap.ui.discoveryutility.server.handler;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.DiscoveryBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.ui.discoveryutility.messaging.MessageQueue;
import com.elranex.eap.ui.discoveryutility.messaging.MessageType;
import com.elranex.eap.ui.discoveryutility.messaging.QueuedMessage;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryHandler extends AbstractEventHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	protected void handleEvent(Event event) {
		// The event content must be an EapMessage whose body is a DiscoveryBody; both casts assume
		// this.
		EapMessage message = (EapMessage) event.getIn().getMessageContent();
		if (message == null) {
			return;
		}

		EapHeader header = message.getHeader();
		DiscoveryBody body = (DiscoveryBody) message.getBody();

		if ((header == null) || (body == null)) {
			return;
		}

		String mac = header.getMac();
		APModel model = createApModel(mac, message);

		QueuedMessage queuedMessage = new QueuedMessage(mac, MessageType.DISCOVER, model);

		if (header.getType() == EapMessageType.DISCOVERY.getIntValue()) {
			logger.debug("Receive discovery message from mac: " + mac);
			try {
				MessageQueue.enqueue(queuedMessage);
			} catch (InterruptedException ex) {
				// On interruption the discovery is dropped, and the log line omits the exception.
				logger.error("Offer discovery message error for mac:" + mac);
			}
		} else {
			logger.error("No message type matched for mac: " + mac);
		}
	}

	@Override
	protected Message createMessage() {
		return null;
	}
	
	/**
	 * Copies IP, model and firmware version from the body's DeviceInfo. Callers have already
	 * checked that the body is non-null.
	 */
	private APModel createApModel(String mac, EapMessage message) {
		DeviceInfo deviceInfo = ((DiscoveryBody) message.getBody()).getDeviceInfo();
		
		APModel model = new APModel(mac);
		model.setMac(mac);
		model.setIp(deviceInfo.getIp());
		model.setModel(deviceInfo.getModel());
		model.setVersion(deviceInfo.getFirmwareVersion());
		model.setStatus(APStatus.PENDING.getName());
		
		return model;
	}
}
