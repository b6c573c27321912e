package com.elranex.eap.monitor.monitor.helper;

/**
 * The monitor helper the web controllers hold; one instance is shared through
 * {@link MonitorHelperFactory}.
 */
public class MonitorHelper {

    /**
     * Package-private, so code outside this package gets the instance only through
     * MonitorHelperFactory.
     */
    MonitorHelper() {
    }
}
