package com.elranex.eap.monitor.init;

import com.elranex.eap.start.service.DataInitService;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * Seeds the controller's database (default site, roles, users, settings) when it has not been
 * seeded yet, as the first start does.
 */
public class Initializer {

    private static final Logger logger = LoggerFactory.getLogger(Initializer.class);

    private Initializer() {
    }

    /**
     * Runs the data initialization of the "dataInitService" bean if it is needed; does nothing
     * when the data is already initialized or the web context is not up.
     */
    public static synchronized void initialize() {
        // Null until the web application context is registered; the call then only logs and
        // returns, so it can be repeated later.
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        if (context == null) {
            logger.error("Failed to get webApplicationContext, data not initialized");
            return;
        }
        DataInitService dataInitService = (DataInitService) context.getBean("dataInitService");
        // Synchronized, so two callers can not both pass this check and seed the data twice.
        if (!dataInitService.needInit()) {
            return;
        }
        logger.info("Data is not initialized, initializing it");
        if (dataInitService.init() < 0) {
            logger.error("Failed to initialize data");
        }
    }
}
