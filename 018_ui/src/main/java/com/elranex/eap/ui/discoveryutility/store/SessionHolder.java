package com.elranex.eap.ui.discoveryutility.store;

import com.elranex.eap.ui.discoveryutility.config.NettyConfig;

/**
 * Session holder is used to store information that need to shared across the application.
 *
 */
public class SessionHolder {

    private static String contextPath;
    private static String initialValue = NettyConfig.EMPTY;

    public static String getContextPath() {
        return contextPath;
    }

    public static void setContextPath(String contextPath) {
        SessionHolder.contextPath = contextPath;
    }

    public static String getInitialValue() {
        return initialValue;
    }

    /**
     * Only the first non-empty value is kept; later calls are ignored until the value is empty
     * again.
     */
    public static void setInitialValueOnce(String initialValue) {
        if ( SessionHolder.initialValue.equals(NettyConfig.EMPTY)) {
            SessionHolder.initialValue = initialValue;
        }
    }
}// class SessionHolder
