package com.elranex.eap.start.service;

/**
 * Startup checks run before the controller's services bind their ports.
 */
public interface EapInitService {

    /**
     * check whether some ports is in use.
     *
     * @return exit code. 0: ok, -1: ports in use
     */
    int checkPorts();
}
