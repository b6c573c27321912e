/*
 * Callback that EventDispatcher invokes with each event of the type it is registered for.
 */
package com.elranex.eap.monitor.monitor.event;

public interface EventListener {
    void onEvent(Event event);
}
