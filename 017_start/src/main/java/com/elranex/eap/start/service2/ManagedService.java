package com.elranex.eap.start.service2;

/**
 * A service that the bootstrap and the startup tasks start, stop and watch.
 */
public interface ManagedService {

    /**
     * Called by the bootstrap and the startup tasks. After stop(), a new start needs reset()
     * first.
     */
    void start();

    /**
     * release() frees what the service holds once it has stopped; reset() lets a later start run
     * again.
     */
    void stop();

    /**
     * Puts the service back into its stopped state, so that the next start runs again.
     */
    void reset();

    /**
     * Releases what the service holds once it has stopped.
     */
    void release();

    /**
     * Checks, before the service is started, that what it needs is free.
     */
    void prepare();

    boolean isRunning();

    boolean isStarted();

    boolean isStarting();

    boolean isStopping();

    boolean isStopped();

    boolean isFailed();
}
