/*
 * On web-application startup, registers a listener class with DeviceContext for each of nine
 * device event types, then hands the Spring root web context to WebApplicationContextHolder and
 * the "apService" bean to PublishEvent. Nothing is set up or torn down on shutdown.
 */
package com.elranex.eap.monitor;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.monitor.listener.AdoptFailEventListener;
import com.elranex.eap.monitor.monitor.listener.AdoptSuccessEventListener;
import com.elranex.eap.monitor.monitor.listener.DiscoveryEventListener;
import com.elranex.eap.monitor.monitor.listener.InfoEventListener;
import com.elranex.eap.monitor.monitor.listener.SettingReplyEventListener;
import com.elranex.eap.monitor.monitor.listener.TimeoutEventListener;
import com.elranex.eap.monitor.monitor.listener.UpgradeEventListener;
import com.elranex.eap.monitor.monitor.listener.UpgradeTimeoutEventListener;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.portal.listener.PortalQueryEventListener;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class MonitorInit implements ServletContextListener {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Intentionally empty, so the event registrations and the context and service references set
     * at startup are not undone when the application stops.
     */
    public void contextDestroyed(ServletContextEvent sce) {}

    /**
     * The servlet container calls this once, before any filter or servlet is initialized. The
     * event registrations run first, ahead of the Spring lookups below.
     */
    public void contextInitialized(ServletContextEvent sce) {
        logger.info("monitor context initialing...");

        // register event for monitor
        DeviceContext.eventRegister(EventType.EVENT_INFO,
                InfoEventListener.class);
        DeviceContext.eventRegister(EventType.EVENT_DISCOVERY,
                DiscoveryEventListener.class);
        DeviceContext.eventRegister(EventType.EVENT_ADOPT_SUCCESS,
                AdoptSuccessEventListener.class);
        DeviceContext.eventRegister(EventType.EVENT_ADOPT_FAIL,
                AdoptFailEventListener.class);
        DeviceContext.eventRegister(EventType.EVENT_SETTING_REPLY,
                SettingReplyEventListener.class);
        DeviceContext.eventRegister(EventType.EVENT_TIMEOUT,
                TimeoutEventListener.class);
        DeviceContext.eventRegister(EventType.EVENT_UPGRADE_REPLY,
                UpgradeEventListener.class);
        DeviceContext.eventRegister(EventType.EVENT_UPGRADE_TIMEOUT_START,
                UpgradeTimeoutEventListener.class);
        DeviceContext.eventRegister(EventType.EVENT_PORTAL_QUERY,
                PortalQueryEventListener.class);

        // This throws IllegalStateException when no root Spring context is attached to the servlet
        // context, so this listener must run after the one that creates that context.
        WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(sce.getServletContext());
        WebApplicationContextHolder.setWebApplicationContext(wac);

        // A bean named "apService" must exist and must implement ApServiceI; otherwise getBean or
        // the cast throws and this startup step fails.
        PublishEvent.setApService((ApServiceI) wac.getBean("apService"));
    }

}
