package com.elranex.eap.monitor.monitor.event;

import java.util.Date;

/**
 * A single event. Its type decides which listeners receive it.
 */
public interface Event {
    // part of the key before the first underscore, e.g. ALT or LOG
    String getType();

    String getKey();

    // INFO, WARNING, ERROR or null
    String getLevel();

    String getMessage();

    //    消息相关的ap信息
    String getApMac();

    Date getTime();
}
