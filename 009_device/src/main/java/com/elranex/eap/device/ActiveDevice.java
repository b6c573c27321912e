/*
 * Concrete device whose dispatch hands an accepted event to every listener registered for its type
 * in EventListenerRegistry, in list order; with no listener the event is only logged.
 */
package com.elranex.eap.device;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ActiveDevice extends AbstractDevice {

	Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public void dispatch(Event event) {
		ArrayList eventConsumers = EventListenerRegistry.getListeners(event.getType());
		if (CollectionUtils.isEmpty(eventConsumers)) {
			logger.debug("no listener for event " + event + ", for mac: " + event.getDeviceId());
			return;
		}

		for (EventConsumer consumer : (ArrayList<EventConsumer>) eventConsumers) {
			logger.debug("listener : " + consumer.getClass() + ", for mac: " + event.getDeviceId());
			consumer.onEvent(event);
		}
	}	
}
