/*
 * Wires up the monitor module when the web application starts. It first maps each device event
 * type to the handler class that processes it. It then looks up the root Spring context, stores it
 * in a static holder and gives the "apService" bean to MonitorEvents, whose broadcasts with a null
 * mac call that service. Permission registration runs last, after the holder and service are set.
 */
package com.elranex.eap.monitor;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.monitor.dispatch.PermissionRegistrar;
import com.elranex.eap.monitor.events.MonitorEvents;
import com.elranex.eap.monitor.monitor.handler.AdoptFailEventListener;
import com.elranex.eap.monitor.monitor.handler.AdoptSuccessEventListener;
import com.elranex.eap.monitor.monitor.handler.DiscoveryHandler;
import com.elranex.eap.monitor.monitor.handler.InformHandler;
import com.elranex.eap.monitor.monitor.handler.SettingReplyHandler;
import com.elranex.eap.monitor.monitor.handler.TimeoutHandler;
import com.elranex.eap.monitor.monitor.handler.UpgradeReplyHandler;
import com.elranex.eap.monitor.monitor.handler.UpgradeTimeoutHandler;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.portal.handler.PortalQueryHandler;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class MonitorInit implements ServletContextListener {

	private Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	public void contextDestroyed(ServletContextEvent sce) {

	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		log.info("monitor context initialing...");

		// Handlers are registered as classes, not instances, and nothing needs the Spring context
		// at this point.
		DeviceContext.eventRegister(EventType.EVENT_INFO, InformHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_DISCOVERY, DiscoveryHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_ADOPT_SUCCESS, AdoptSuccessEventListener.class);
		DeviceContext.eventRegister(EventType.EVENT_ADOPT_FAIL, AdoptFailEventListener.class);
		DeviceContext.eventRegister(EventType.EVENT_SETTING_REPLY, SettingReplyHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_TIMEOUT, TimeoutHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_UPGRADE_REPLY, UpgradeReplyHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_UPGRADE_TIMEOUT_START, UpgradeTimeoutHandler.class);
		DeviceContext.eventRegister(EventType.EVENT_PORTAL_QUERY, PortalQueryHandler.class);

		// Throws IllegalStateException if no root Spring context is attached to the servlet
		// context, so startup fails here after the event handlers are already registered.
		WebApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(sce.getServletContext());
		WebApplicationContextHolder.setWebApplicationContext(ctx);
		// The cast throws ClassCastException if the bean named "apService" is not an ApService2.
		// Until this line runs, a null-mac broadcast in MonitorEvents would dereference a null
		// service.
		MonitorEvents.setService((ApService2) ctx.getBean("apService"));
		new PermissionRegistrar().registerAll();
	}



}
