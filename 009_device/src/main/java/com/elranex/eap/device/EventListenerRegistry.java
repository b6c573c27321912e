/*
 * Static map from event type to its handlers in registration order; ActiveDevice.dispatch reads it
 * to fan out each event. A type's list is created on first add, and adding one handler twice makes
 * it run twice. getListeners returns the live list, or null for a type with none.
 */
package com.elranex.eap.device;

import com.elranex.eap.device.handler.MessageEventHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventListenerRegistry {

	private static Logger logger = LoggerFactory.getLogger(EventListenerRegistry.class);

	private static final HashMap<EventType, ArrayList<MessageEventHandler>> listeners = new HashMap<EventType, ArrayList<MessageEventHandler>>();

	public static void addListener(EventType type, MessageEventHandler listener) {
		logger.debug("Add listener:" + type + "@" + listener.getClass());

		ArrayList<MessageEventHandler> list = listeners.get(type);
		if (list == null) {
			list = new ArrayList<MessageEventHandler>();
			listeners.put(type, list);
		}

		list.add(listener);
	}

	public static ArrayList<MessageEventHandler> getListeners(EventType evt) {
		return listeners.get(evt);
	}

}
