package com.elranex.eap.util.spring;

import org.springframework.web.context.WebApplicationContext;

/**
 * Static access to the web application context for the start tasks; shares its one store with
 * {@link WebApplicationContextHolder}. The getters return null until the context has been set.
 */
public class SpringContextHolder extends WebApplicationContextHolder {

    public static WebApplicationContext getContext() {
        return getWebApplicationContext();
    }

    public static WebApplicationContext getApplicationContext() {
        return getWebApplicationContext();
    }
}
