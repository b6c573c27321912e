/*
 * Routes monitoring events: getEventer hands out one DispatchingEventer per subsystem name, and
 * the events those eventers build come back through dispatch, which picks listeners by event type.
 * The type is the key text before the first underscore, which is the subsystem name, so the ALT
 * eventer feeds the alert handler and the LOG eventer the log handler. Both static maps are filled
 * lazily.
 */
package com.elranex.eap.monitor.monitor.event;

import com.elranex.eap.monitor.monitor.event.handler.AlertHandler;
import com.elranex.eap.monitor.monitor.event.handler.LogHandler;
import com.elranex.eap.monitor.monitor.event.eventer.DispatchingEventer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventDispatcher {

    private static final Logger log = LoggerFactory.getLogger(EventDispatcher.class);

    private static final EventDispatcher INSTANCE = new EventDispatcher();

    private static final ConcurrentHashMap<String, Eventer> eventers = new ConcurrentHashMap<String, Eventer>();

    private static final ConcurrentHashMap<String, List<EventListener>> listeners = new ConcurrentHashMap<String, List<EventListener>>();

    private EventDispatcher() {
    }

    public static Eventer getEventer(String subsystem) {
        EventDispatcher dispatcher = INSTANCE;

        Eventer eventer = eventers.get(subsystem);
        if (eventer != null) return eventer;

        eventer = new DispatchingEventer(subsystem);
        // When two threads race, putIfAbsent keeps the first stored eventer and the loser returns
        // it, so each subsystem ends up with one instance.
        Eventer old = eventers.putIfAbsent(subsystem, eventer);

        return old == null ? eventer : old;
    }

    public static void dispatch(Event event) {
        List<EventListener> list = listeners.get(event.getType());

        // Types other than ALT and LOG get an empty list that is still cached, so their events
        // reach no listener.
        if (null == list) {
            list = new ArrayList<>();
            if (event.getType().equals("ALT"))
                list.add(new AlertHandler());
            else if (event.getType().equals("LOG"))
                list.add(new LogHandler());

            List<EventListener> old = listeners.putIfAbsent(event.getType(), list);
            list = (old == null) ? list : old;
        }

        log.debug("dispatch event: " + event);
        for (EventListener listener : list) {
            listener.onEvent(event);
        }
    }
}
