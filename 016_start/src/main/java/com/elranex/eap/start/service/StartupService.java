package com.elranex.eap.start.service;

/**
 * Startup steps for first-run data and runtime data.
 */
public interface StartupService {

    /**
     * Check if the system is first started
     */
    boolean isFirstStartUp();

    /**
     * Init the system data
     */
    int initData();

    /**
     * Init the runtime data
     */
    void initRunTimeData();

}
