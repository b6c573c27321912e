package com.elranex.eap.net.exception;

/**
 * Failure while discovering or adopting an AP, e.g. when the adopt request cannot be built.
 */
public class DiscoveryException extends EapNetException {

    /**
     * A fixed serial version keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = 2301826174560482311L;

    public DiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
