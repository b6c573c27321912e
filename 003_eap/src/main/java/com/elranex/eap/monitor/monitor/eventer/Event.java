/*
 * Read-only event data; dispatching picks appenders by getName, and appenders copy the rest.
 */
package com.elranex.eap.monitor.monitor.eventer;

import java.util.Date;

public interface Event {

    String getName();

    String getKey();

    String getLevel();

    String getMessage();

    String getApMac();

    Date getDatetime();
}
