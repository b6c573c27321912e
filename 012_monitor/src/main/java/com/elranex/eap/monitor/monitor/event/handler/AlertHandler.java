/*
 * Stores each event it receives as an unarchived alert record, and adds the AP's region model when
 * the AP service returns an AP for the MAC. Both services are taken from the Spring web
 * application context on first use and then kept in fields. While that context is null, an event
 * only logs a warning and is not stored. EventDispatcher keeps one instance per type, shared by
 * every dispatching thread.
 */
package com.elranex.eap.monitor.monitor.event.handler;

import com.elranex.eap.domain.eap.AlertInfo;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.monitor.monitor.event.Event;
import com.elranex.eap.monitor.monitor.service.AlertService;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class AlertHandler extends AbstractHandler {
    private static final Logger log = LoggerFactory.getLogger(AlertHandler.class);

    private AlertService alertService;
    private ApService2 apService;


    @Override
    public void onEvent(Event event) {
        log.debug("append the event: " + event);

        // This check runs on each event until both fields are set, so the lookup is retried once
        // the context becomes available.
        if (null == alertService || null == apService) {
            WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
            if (context == null) {
                log.warn("web application context is null, failed to init alertService and apService");
                return;
            }
            log.debug("init the ap and alert service.");
            apService = (ApService2) context.getBean("apService");
            alertService = (AlertService) context.getBean("alertService");
        }

        AlertInfo alert = new AlertInfo();
        alert.setKey(event.getKey());
        alert.setMsg(event.getMessage());
        // An event without a time is stamped with the moment it is handled.
        alert.setTime((event.getTime() != null) ? event.getTime() : new Date());
        alert.setApMac(event.getApMac());

        Ap ap = apService.getApDetail(event.getApMac());
        if (null != ap)
            alert.setModel(ap.getRegionModel());

        alert.setArchived(false);

        alertService.addAlert(alert);
    }
}
