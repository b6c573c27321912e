/*
 * Wraps each eventer call into an EventerEvent and hands it straight to EventerContext for
 * dispatch on the caller's thread.
 */
package com.elranex.eap.monitor.monitor.eventer.impl;

import com.elranex.eap.monitor.monitor.eventer.Event;
import com.elranex.eap.monitor.monitor.eventer.EventerContext;
import com.elranex.eap.monitor.monitor.eventer.event.EventerEvent;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEventer extends AbstractEventer {

	private static final Logger logger = LoggerFactory
			.getLogger(DefaultEventer.class);

	public DefaultEventer(String eventName) {
		super(eventName);
	}


	@Override
	public void eventMessage(String key, String level, String message,
			Date datetime, String apMac) {
		// The constructor takes level before apMac and puts datetime last, which is not the order
		// eventMessage receives them in.
		Event event = new EventerEvent(key,message,level,apMac,datetime);
		logger.debug("event message, "+ event);
		EventerContext.eventDispatch(event);
	}

}
