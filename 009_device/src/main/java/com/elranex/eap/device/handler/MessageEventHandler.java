package com.elranex.eap.device.handler;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventConsumer;
import com.elranex.eap.domain.message.Message;

/**
 * Consumes an Event after making sure its 'out' message is set;
 * subclasses create that message and process the event.
 */
public abstract class MessageEventHandler implements EventConsumer {

    /**
     * process receives the event with its out message already filled in.
     */
    @Override
    public void onEvent(Event event) {
        if(initOutput(event)){
            process(event);
        }
    }

    protected abstract Message createMessage();

    protected abstract void process(Event event);

    /**
     * Always returns true, so process always runs; an out message already set is kept rather than
     * replaced.
     */
    private boolean initOutput(Event event){
        if(event.getOut() == null){
            event.setOut(createMessage());
        }
        return true;
    }



}
