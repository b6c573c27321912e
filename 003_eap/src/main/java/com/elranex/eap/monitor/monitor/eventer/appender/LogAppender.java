/*
 * Turns each dispatched event into a log record holding key, level, message, time and AP MAC. The
 * record is stored through the log service, which is fetched from the Spring web context on first
 * use.
 */
package com.elranex.eap.monitor.monitor.eventer.appender;

import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.monitor.monitor.eventer.Event;
import com.elranex.eap.monitor.monitor.service.LogServiceI;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class LogAppender extends AbstractAppender {

	private static final Logger logger = LoggerFactory
			.getLogger(AlertAppender.class);

	private LogServiceI logService;

	@Override
	public void append(Event event) {
		logger.debug("append the event: " + event);
		// The service stays null until a context exists, so events appended before then are
		// dropped and the lookup is retried each time.
		if (null == logService) {
			WebApplicationContext wac = WebApplicationContextHolder
					.getWebApplicationContext();
			if (wac != null) {
				logger.debug("init the ap and alert service.");

				logService = (LogServiceI) wac.getBean("logService");
			} else {
				logger.info("web application context is null");
				return;
			}
		}

		LogInfo logInfo = new LogInfo();
		logInfo.setKey(event.getKey());
		// The level is null for events raised through event(...), and it is stored as is.
		logInfo.setLevel(event.getLevel());
		logInfo.setLogContent(event.getMessage());
		// A null event time becomes the current time.
		logInfo.setTime((event.getDatetime() != null) ? event.getDatetime()
				: new Date());
		logInfo.setApMac(event.getApMac());

		logService.addLog(logInfo);
	}

}
