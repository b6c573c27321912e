/*
 * Holds two process-wide registries that are filled lazily. One maps each name to a single shared
 * eventer. The other maps each event name to its list of appenders. Events raised on an eventer
 * reach eventDispatch, which picks the list by the event's name prefix and calls each appender in
 * turn on the caller's thread.
 */
package com.elranex.eap.monitor.monitor.eventer;

import com.elranex.eap.monitor.monitor.eventer.appender.AlertAppender;
import com.elranex.eap.monitor.monitor.eventer.appender.LogAppender;
import com.elranex.eap.monitor.monitor.eventer.impl.DefaultEventer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventerContext {

	private static final Logger logger = LoggerFactory.getLogger(EventerContext.class);

	/**
	 * One eventer per name, created on first request and kept for the life of the process.
	 */
	private static final ConcurrentHashMap<String, Eventer> eventers = new ConcurrentHashMap<String, Eventer>();
	/**
	 * Appender lists keyed by event name, built on the first dispatch of that name.
	 */
	private static final ConcurrentHashMap<String, List<Appender>> appenders = new ConcurrentHashMap<String, List<Appender>>();
	private static final EventerContext EVENTER_CONTEXT  = new EventerContext();

	private EventerContext() {
	}

	public static Eventer getEventer(String name) {
		EventerContext contextCache = EVENTER_CONTEXT;
		Eventer eventer = eventers.get(name);
		if (eventer != null) {
			return eventer;
		}

		eventer = new DefaultEventer(name);
		// If another thread registered an eventer for this name first, its instance wins, so all
		// callers share one eventer per name.
		Eventer previous = eventers.putIfAbsent(name, eventer);

		return (previous == null) ? eventer : previous;
	}

	public static void eventDispatch(Event event) {

		List<Appender> appenderList = appenders.get(event.getName());

		if (null == appenderList) {
			appenderList = new ArrayList<Appender>();
			// Only ALT and LOG get an appender; any other name caches an empty list, so its events
			// are logged at debug level and otherwise dropped.
			if (event.getName().equals("ALT")) {
				appenderList.add(new AlertAppender());
			} else if (event.getName().equals("LOG")) {
				appenderList.add(new LogAppender());
			}

			// When two threads race, the list stored first is used by both.
			List<Appender> previous = appenders.putIfAbsent(event.getName(), appenderList);
			appenderList = (previous == null) ? appenderList : previous;
		}

		logger.debug("dispatch event: " + event);
		for (Appender appender : appenderList) {
			appender.append(event);
		}
	}

}
