/*
 * Static in-process event bus: publish first writes the event to the persistent log on the
 * caller's thread, then queues it for every handler registered for its EventType on a two-thread
 * pool. Handlers are registered by class, and a single instance per class is shared across all the
 * event types it serves. A handler only sees events published after its register call, because
 * earlier events are not replayed.
 */
package com.elranex.eap.eventlog;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class EventPublisher  {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventPublisher.class);

    private static Map<EventType, Set<EventHandler>> listeners = new ConcurrentHashMap<>();

    /**
     * Caches one instance per handler class, so registering the same class for two event types
     * reuses one object and its state.
     */
    private static Map<Class<? extends EventHandler>, EventHandler> instances = new ConcurrentHashMap<>();

    /**
     * Two worker threads run handlers asynchronously, so publish returns before they finish and
     * two handlers can run at the same time.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * register class as event handler for eventType
     * @param eventType
     * @param handler
     */
    public static void register(EventType eventType, Class<? extends EventHandler> handler) {
        Set<EventHandler> eventHandlers = listeners.get(eventType);
        if (eventHandlers == null) {
            Set<EventHandler> newHandlers = new CopyOnWriteArraySet<>();
            // putIfAbsent settles a race in which two threads each create a set: the thread that
            // loses adopts the winner's set, so no registration is lost.
            eventHandlers = listeners.putIfAbsent(eventType, newHandlers);
            if (eventHandlers == null) {
                eventHandlers = newHandlers;
            }
        }

        try {
            // Registering a class twice adds the same cached instance again, which the set
            // ignores. Failures such as a class with no accessible no-arg constructor are logged,
            // not thrown.
            eventHandlers.add(instantiate(handler));
        } catch (Exception e) {
            LOGGER.error("Failed to register class {}", handler.getName(), e);
        }
    }

    private static void notifyListeners(LogEvent event) {
        Set<EventHandler> eventHandlers = listeners.get(event.getEventType());
        // No set exists for this type yet, or the set is empty: there is nothing to dispatch.
        if (CollectionUtils.isEmpty(eventHandlers)) {
            return;
        }

        for (EventHandler handler : eventHandlers) {
            executor.execute(() -> handler.handle(event));
        }
    }

    private static EventHandler instantiate(Class<? extends EventHandler> handler) throws Exception {
        if (instances.containsKey(handler)) {
            return instances.get(handler);
        }

        // Built reflectively through the class's no-arg constructor.
        EventHandler instance = handler.newInstance();
        instances.put(handler, instance);
        return instance;
    }

    /**
     * A failure while saving is caught inside the writer, so the listeners still run afterwards.
     */
    public static void publish(LogEvent event) {
        //write log
        OmadaLogWriter.write(event);

        //notify listeners
        notifyListeners(event);
    }

    public static void log(String site, EventType eventType, Object... params) {
        publish(new LogEvent(site, eventType, params));
    }

    public static void log(String site, String ownerName, EventType eventType, Object... params) {
        publish(new LogEvent(site, ownerName, eventType, params));
    }

    public static void log(String site, String ownerName, Date time, EventType eventType, Object... params) {
        publish(new LogEvent(site, ownerName, time, eventType, params));
    }

}
