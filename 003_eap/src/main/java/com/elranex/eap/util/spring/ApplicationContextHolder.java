package com.elranex.eap.util.spring;

import org.springframework.web.context.WebApplicationContext;

/**
 * Static access to the web application context under the names the monitor uses; shares its one
 * store with {@link WebApplicationContextHolder}. The getters return null until a setter has
 * been called.
 */
public class ApplicationContextHolder extends WebApplicationContextHolder {

    public static void setApplicationContext(WebApplicationContext context) {
        setWebApplicationContext(context);
    }

    public static WebApplicationContext getContext() {
        return getWebApplicationContext();
    }
}
