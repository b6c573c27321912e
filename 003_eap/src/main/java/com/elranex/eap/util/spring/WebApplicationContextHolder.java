/*
 * Keeps one Spring WebApplicationContext in a static field so code outside the container can fetch
 * it; the getter returns null until the setter has run.
 */
package com.elranex.eap.util.spring;

import org.springframework.web.context.WebApplicationContext;

public class WebApplicationContextHolder {
    private static WebApplicationContext wch;

    public static void setWebApplicationContext(WebApplicationContext wch) {
        WebApplicationContextHolder.wch = wch;
    }

    public static WebApplicationContext getWebApplicationContext() {
        return wch;
    }
}
