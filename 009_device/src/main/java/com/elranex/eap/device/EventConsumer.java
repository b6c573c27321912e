/*
 * Callback through which a dispatched device event reaches a handler.
 */
package com.elranex.eap.device;

public interface EventConsumer {

	void onEvent(Event event);
}
