/*
 * Listener that EventPublisher runs on its thread pool for each published LogEvent of a type it
 * registered for.
 */
package com.elranex.eap.eventlog;

public interface EventHandler {
    void handle(LogEvent logEvent);
}
