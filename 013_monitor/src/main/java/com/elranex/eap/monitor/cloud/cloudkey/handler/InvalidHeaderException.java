package com.elranex.eap.monitor.cloud.cloudkey.handler;

/**
 * The packet header is not a valid SCMP header.
 */
class InvalidHeaderException extends Exception {

    /**
     * A fixed serialVersionUID, as for every Serializable exception here.
     */
    private static final long serialVersionUID = 1L;
}
