package com.elranex.eap.monitor.monitor.helper;

/**
 * Hands out the one shared {@link MonitorHelper}.
 */
public class MonitorHelperFactory {

    /**
     * Created once when the class is initialised; every caller gets this same instance.
     */
    private static final MonitorHelper MONITOR_HELPER = new MonitorHelper();

    private MonitorHelperFactory() {
    }

    public static MonitorHelper getMonitorHelper() {
        return MONITOR_HELPER;
    }
}
