/*
 * Starts upgrade timeout tracking for an AP. An event with null message content adds the AP to
 * UpgradeTimeoutStore, unless UpgradeStatus already holds an entry for it. An event with content
 * is only logged, and no response message is built.
 */
package com.elranex.eap.monitor.monitor.listener;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.listener.AbstractListener;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeStatus;
import com.elranex.eap.monitor.monitor.upgrade.UpgradeTimeoutStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTimeoutEventListener extends AbstractListener {
	
	private Logger logger = LoggerFactory.getLogger(getClass()); 
	
	@Override
	protected void perform(Event event) {
		Message msg = event.getIn();

		// an empty message starts the upgrade timeout
		if (msg.getMessageContent() == null) {
			logger.debug("start to calc timeout, mac: "+ event.getDeviceId());
			if (!UpgradeStatus.exist(event.getDeviceId())) {//not add when this status exists
				UpgradeTimeoutStore.add(event.getDeviceId());
			}
		} else {
			// Nothing is added when the event has content, so only an empty message can start the
			// timer.
			logger.debug("get an illegal upgrade timeout msg for mac : "
					+ event.getDeviceId());
		}
	}

	@Override
	protected Message newResponsed() {
		return null;
	}
}
