package com.elranex.eap.device.handler;

import com.elranex.eap.device.Event;

/**
 * Event handler registered with DeviceContext.eventRegister: subclasses create the out message
 * (createMessage) and handle the event in handleEvent, which runs once the out message is set.
 */
public abstract class AbstractEventHandler extends MessageEventHandler {

    /**
     * Passes the event on unchanged; subclasses put their work in handleEvent.
     */
    @Override
    protected void process(Event event) {
        handleEvent(event);
    }

    protected abstract void handleEvent(Event event);
}
