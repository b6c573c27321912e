/*
 * Wraps each write in a BasicEvent and hands it straight to EventDispatcher, so the handlers run
 * synchronously on the caller's thread.
 */
package com.elranex.eap.monitor.monitor.event.eventer;

import com.elranex.eap.monitor.monitor.event.EventDispatcher;
import com.elranex.eap.monitor.monitor.event.model.BasicEvent;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatchingEventer extends AbstractEventer {

    private static final Logger log = LoggerFactory.getLogger(DispatchingEventer.class);

    public DispatchingEventer(String prefix) {
        super(prefix);
    }

    @Override
    public void write(String key, String level, String message, Date datetime, String apMac) {
        // BasicEvent takes its arguments in a different order: message before level, and apMac
        // before datetime.
        BasicEvent event = new BasicEvent(key, message, level, apMac, datetime);
        log.debug("event message, " + event);

        // 发送消息
        EventDispatcher.dispatch(event);
    }
}
