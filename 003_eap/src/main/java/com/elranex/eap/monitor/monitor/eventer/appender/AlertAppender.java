/*
 * Turns each dispatched event into an unarchived alert record and stores it through the alert
 * service. When the AP is known, the record also carries its model. Both services are fetched from
 * the Spring web context on first use and then kept in fields.
 */
package com.elranex.eap.monitor.monitor.eventer.appender;

import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.monitor.monitor.eventer.Event;
import com.elranex.eap.monitor.monitor.service.AlertServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class AlertAppender extends AbstractAppender {

	private static final Logger logger = LoggerFactory
			.getLogger(AlertAppender.class);

	private AlertServiceI alertService;
	private ApServiceI apService;

	@Override
	public void append(Event event) {
		logger.debug("append the event: " + event);
		// services are looked up lazily from the Spring context
		if (null == alertService || null == apService) {
			WebApplicationContext wac = WebApplicationContextHolder
					.getWebApplicationContext();
			// Without a context the event is dropped and nothing is cached, so the lookup is tried
			// again on the next append.
			if (wac != null) {
				logger.debug("init the ap and alert service.");
				apService = wac.getBean(ApServiceI.class);
				alertService = (AlertServiceI) wac
						.getBean("alertService");
			} else {
				logger.info("web application context is null");
				return;
			}
		}

		// The event's level is not copied into the alert; only key, message, time and MAC are.
		AlertInfo alertInfo = new AlertInfo();
		alertInfo.setKey(event.getKey());
		alertInfo.setMsg(event.getMessage());
		// A missing event time falls back to the moment of appending.
		alertInfo.setTime((event.getDatetime() != null) ? event.getDatetime()
				: new Date());
		alertInfo.setApMac(event.getApMac());
		Ap ap = apService.getApDetail(event.getApMac());
		// An AP the service does not know leaves the model unset, but the alert is still stored.
		if (ap != null) {
			alertInfo.setModel(ap.getModel());
		}
		alertInfo.setArchived(false);
		alertService.addAlert(alertInfo);
	}

}
