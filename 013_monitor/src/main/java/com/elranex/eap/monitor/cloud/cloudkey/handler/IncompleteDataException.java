package com.elranex.eap.monitor.cloud.cloudkey.handler;

/**
 * The packet is not complete yet: more data must arrive before it can be decoded.
 */
class IncompleteDataException extends Exception {

    /**
     * Exceptions are Serializable; the fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;
}
