/*
 * Turns an incoming discovery EapMessage into a new APModel with PENDING status and queues it as a
 * DISCOVER event. It reads only the message header and the DiscoveryBody's device info. Messages
 * that lack a part, or that have another type, are dropped without being queued.
 */
package com.elranex.eap.ui.discoveryutility.net.listener;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.DiscoveryBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APStatus;
import com.elranex.eap.ui.discoveryutility.msgqueue.EventQueueManager;
import com.elranex.eap.ui.discoveryutility.msgqueue.MsgEvent;
import com.elranex.eap.ui.discoveryutility.msgqueue.UEventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On a discovery message: builds a PENDING AP from the device info and queues it for the GUI.
 */
public class UtilityDiscoveryEventListener extends AbstractEventHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	protected void handleEvent(Event event) {
		// The event content must be an EapMessage; any other type throws ClassCastException.
		EapMessage message = (EapMessage) event.getIn().getMessageContent();
		if (message == null) {
			return;
		}
		EapHeader header = message.getHeader();
		// This cast runs before the type check below, so the body must already be a DiscoveryBody
		// or null for that check to be reached.
		DiscoveryBody body = (DiscoveryBody) message.getBody();
		// A missing header, body or device info drops the message without logging.
		if (header == null || body == null || body.getDeviceInfo() == null) {
			return;
		}
		String mac = header.getMac();
		// The header type is an int, compared with DISCOVERY's int value. A mismatch is logged as
		// an error and dropped.
		if (header.getType() != EapMessageType.DISCOVERY.getIntValue()) {
			logger.error("No message type matched for mac: " + mac);
			return;
		}

		DeviceInfo deviceInfo = body.getDeviceInfo();
		// A fresh model is built on every discovery, with status always PENDING.
		APModel ap = new APModel(mac);
		ap.setIp(deviceInfo.getIp());
		ap.setModel(deviceInfo.getModel());
		ap.setVersion(deviceInfo.getFirmwareVersion());
		ap.setStatus(APStatus.PENDING.getName());

		logger.debug("Receive discovery message from mac: " + mac);
		try {
			EventQueueManager.offerMsg(new MsgEvent(mac, UEventType.DISCOVER, ap));
		} catch (InterruptedException e) {
			// The interrupt is logged with the MAC only and not passed on, so this discovery is
			// lost.
			logger.error("Offer discovery message error for mac:" + mac);
		}
	}

	@Override
	protected Message createMessage() {
		// No message is built for this event.
		return null;
	}
}
