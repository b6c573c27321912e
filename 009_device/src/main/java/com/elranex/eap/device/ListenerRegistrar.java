/*
 * Turns a handler class into an instance through InstanceRegistry and adds it to
 * EventListenerRegistry; any exception is logged and swallowed, leaving that type without the
 * handler.
 */
package com.elranex.eap.device;

import com.elranex.eap.device.handler.InstanceRegistry;
import com.elranex.eap.device.handler.MessageEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerRegistrar {
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	public void registerListener(EventType evt, Class<? extends MessageEventHandler> cls) {
		logger.debug("register listener : " + cls);
		try {
			EventListenerRegistry.addListener(evt, InstanceRegistry.getInstance(cls));
		} catch (Exception ex) {
			logger.warn("net event register exception : ", ex);
		}
	}
}
