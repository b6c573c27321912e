package com.elranex.eap.monitor.monitor.event.model;

import com.elranex.eap.monitor.monitor.event.Event;

import java.util.Date;

/**
 * Base for events that returns null for the AP MAC and the time; BasicEvent overrides both with
 * its stored values.
 */
public abstract class AbstractEvent implements Event {
    @Override
    public String getApMac() {
        return null;
    }

    @Override
    public Date getTime() {
        return null;
    }
}
