/*
 * Receives each dispatched event and records it somewhere of its own.
 */
package com.elranex.eap.monitor.monitor.eventer;

public interface Appender {

    void append(Event event);
}
