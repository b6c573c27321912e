/*
 * Gives network-layer failures a distinct subtype of EapException. Each constructor passes its
 * arguments unchanged to the matching superclass constructor, so message, cause and suppression
 * settings behave as in the base class.
 */
package com.elranex.eap.net.exception;

import com.elranex.eap.exception.EapException;

/**
 * 表示是eap网络层报错
 */
public class EapNetException extends EapException {

    /**
     * A fixed value keeps serialized instances compatible while the class's shape is unchanged.
     */
    private static final long serialVersionUID = -498159894873034410L;

    public EapNetException() {
        super();
    }

    public EapNetException(String message) {
        super(message);
    }

    public EapNetException(String message, Throwable cause) {
        super(message, cause);
    }

    public EapNetException(Throwable cause) {
        super(cause);
    }

    public EapNetException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
