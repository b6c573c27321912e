/*
 * Adds the single write method that AbstractEventer routes every Eventer overload through.
 */
package com.elranex.eap.monitor.monitor.event.eventer;

import com.elranex.eap.monitor.monitor.event.Eventer;

import java.util.Date;

public interface EventSink extends Eventer {
    void write(String key, String level,
               String message, Date datetime,
               String apMac);
}
