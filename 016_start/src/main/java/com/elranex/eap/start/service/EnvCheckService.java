package com.elranex.eap.start.service;

/**
 * Checks the host before startup.
 */
public interface EnvCheckService {

    /**
     * check system environment.
     */
    int checkEnv();
}
