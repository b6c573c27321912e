/*
 * Stores each event it receives as a log record carrying its key, level, message, time and AP MAC.
 * The log service is taken from the Spring web application context on the first event that finds
 * the context available. Events that arrive earlier only produce a warning and are not stored.
 */
package com.elranex.eap.monitor.monitor.event.handler;

import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.monitor.monitor.event.Event;
import com.elranex.eap.monitor.monitor.service.LogService;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class LogHandler extends AbstractHandler {
    private static final Logger log = LoggerFactory.getLogger(AlertHandler.class);

    private LogService logService;

    @Override
    public void onEvent(Event event) {
        log.debug("append the event: " + event);

        if (null == logService) {
            WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
            if (context == null) {
                log.warn("web application context is null, failed to init logService");
                return;
            }
            log.debug("init the ap and alert service.");
            logService = (LogService) context.getBean("logService");
        }

        LogInfo logInfo = new LogInfo();
        logInfo.setKey(event.getKey());
        // The level is null for events raised through the debug methods.
        logInfo.setLevel(event.getLevel());
        logInfo.setLogContent(event.getMessage());
        // A missing event time falls back to the moment of handling.
        logInfo.setTime((event.getTime() != null) ? event.getTime() : new Date());
        logInfo.setApMac(event.getApMac());

        logService.addLog(logInfo);
    }
}
