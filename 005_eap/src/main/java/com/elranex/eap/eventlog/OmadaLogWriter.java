/*
 * Turns events into stored OmadaLog records. Each write overload formats the type's template with
 * the params, takes level, module and category from the EventType, and passes them to save
 * together with time, site and operator. save builds the record and then sends it to a static
 * LogService; if none has been set, it fetches the bean named omadaLogService from the web
 * application context. Exceptions inside save are logged and swallowed, but a formatting error in
 * a write overload reaches the caller.
 */
package com.elranex.eap.eventlog;

import com.elranex.eap.domain.data.log.OmadaLog;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmadaLogWriter {
    private static LogService logService;

    private static Logger LOGGER = LoggerFactory.getLogger(OmadaLogWriter.class);

    public static void write(LogEvent event) {
        EventType type = event.getEventType();
        // The EventType's category is stored as the record's type.
        save(type.format(event.getParams()), type.getLevel(), type.getModule(), type.getCategory(),
             event.getTime(), event.getSite(), event.getOperator());
    }

    public static void write(String site, EventType eventType, Object... params) {
        // These overloads bypass LogEvent and EventPublisher, so registered listeners are not
        // notified.
        save(eventType.format(params), eventType.getLevel(), eventType.getModule(), eventType.getCategory(), null, site, null);
    }

    public static void write(String site, String operator, EventType eventType, Object... params) {
        save(eventType.format(params), eventType.getLevel(), eventType.getModule(), eventType.getCategory(), null, site, operator);
    }

    public static void write(String site, String operator, Date time, EventType eventType, Object... params) {
        save(eventType.format(params), eventType.getLevel(), eventType.getModule(), eventType.getCategory(), time, site, operator);
    }

    private static void save(String content, String level, String module, String type, Date time,
                              String site, String ownerName) {
        try {
            OmadaLog log = buildLog(content, level, module, type, time, site, ownerName);
            if (logService == null) {
                // try to load logService from the application context
                setLogService((LogService) com.elranex.eap.util.spring.WebApplicationContextHolder.getWebApplicationContext().getBean("omadaLogService"));

                // These warnings fire on every lookup attempt, including one that succeeds, in
                // which case the record is still stored afterwards.
                LOGGER.warn("LogService isn't ready to log: {}", log.getContent());
                System.out.println(String.format("LogService isn't ready to log: %s", log.getContent()));

                // If getBean returned null, there is still no service and the record is dropped.
                if (logService == null) {
                    LOGGER.error("Failed to find omadaLogService.");
                    return;
                }
            }
            logService.addLog(log);
        } catch (Exception e) {
            LOGGER.error("Failed to add log: {}.", content, e);
        }
    }

    private static OmadaLog buildLog(String content, String level, String module, String type, Date logTime, String site, String operator) {
        OmadaLog log = new OmadaLog();
        log.setContent(content);
        log.setLevel(level);
        log.setModule(module);
        log.setType(type);
        // A null time means the moment the record is built.
        log.setTime(logTime == null ? new Date() : logTime);
        log.setOperator(operator);
        log.setSite(site);
        // New records start out unread and not yet emailed.
        log.setRead(false);
        log.setSendEmail(false);

        return log;
    }

    /**
     * Calling this before any write skips the context lookup. The field is static and shared by
     * all callers.
     */
    public static void setLogService(LogService logService) {
        OmadaLogWriter.logService = logService;
    }
}
