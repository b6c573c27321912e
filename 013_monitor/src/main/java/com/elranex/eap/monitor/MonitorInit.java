/*
 * Sets up the monitor module when the servlet context starts. It binds each device event type to
 * the handler class that processes it, publishes the Spring web application context through a
 * static holder, hands the apService bean to PublishEvent, and only then starts MonitorStarter.
 * Because all registrations and static wiring happen before the starter runs, whatever it starts
 * finds them in place; contextDestroyed does nothing.
 */
package com.elranex.eap.monitor;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.monitor.event.PublishEvent;
import com.elranex.eap.monitor.monitor.handler.AdoptFailHandler;
import com.elranex.eap.monitor.monitor.handler.AdoptSuccessHandler;
import com.elranex.eap.monitor.monitor.handler.DiscoveryHandler;
import com.elranex.eap.monitor.monitor.handler.InfoHandler;
import com.elranex.eap.monitor.monitor.handler.SettingReplyHandler;
import com.elranex.eap.monitor.monitor.handler.TimeoutHandler;
import com.elranex.eap.monitor.monitor.handler.UpgradeReplyHandler;
import com.elranex.eap.monitor.monitor.handler.UpgradeTimeoutStartHandler;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.portal.handler.PortalQueryHandler;
import com.elranex.eap.monitor.startup.task.MonitorStarter;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class MonitorInit implements ServletContextListener {

    private static final Logger log = LoggerFactory.getLogger(MonitorInit.class);

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        log.info("monitor context initialing...");
        
        // handler register
        DeviceContext.eventRegister(EventType.EVENT_INFO, InfoHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_DISCOVERY, DiscoveryHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_ADOPT_SUCCESS, AdoptSuccessHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_ADOPT_FAIL, AdoptFailHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_SETTING_REPLY, SettingReplyHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_TIMEOUT, TimeoutHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_UPGRADE_REPLY, UpgradeReplyHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_UPGRADE_TIMEOUT_START, UpgradeTimeoutStartHandler.class);
        DeviceContext.eventRegister(EventType.EVENT_PORTAL_QUERY, PortalQueryHandler.class);
        
        // getRequiredWebApplicationContext throws IllegalStateException when no root Spring
        // context has been loaded for this servlet context, so this listener must be declared
        // after the Spring context loader in the web deployment.
        WebApplicationContext webContext  
            = WebApplicationContextUtils.getRequiredWebApplicationContext(  
                       sce.getServletContext());  
        WebApplicationContextHolder.setWebApplicationContext(webContext);
        // getBean fails if no bean is named apService, and the cast throws ClassCastException if
        // that bean does not implement ApServiceI; either exception leaves MonitorStarter
        // unstarted.
        PublishEvent.setApService((ApServiceI) webContext.getBean("apService"));
        
        // 启动服务
        new MonitorStarter().start();
    }

    
}
