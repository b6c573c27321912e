package com.elranex.eap.monitor.cloud.cloudkey.handler;

/**
 * The received data cannot be decoded as SCMP requests; the service's buffered data is dropped.
 */
class MalformedRequestException extends Exception {

    /**
     * Fixed id so the serialized form does not depend on a computed default.
     */
    private static final long serialVersionUID = 1L;
}
