/*
 * Defines a subclass of EapException that adds no state; each constructor passes its arguments to
 * the matching parent constructor. Because the parent extends RuntimeException, callers need not
 * declare or catch it.
 */
package com.elranex.eap.exception;

/**
 * EAP产品的专用异常
 */
public class EapCheckedException extends EapException {
    /**
     * A fixed stream version, so serialized instances stay readable while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 7177988331297044918L;

    public EapCheckedException() {
        super();
    }

    public EapCheckedException(String message) {
        super(message);
    }

    public EapCheckedException(String message, Throwable cause) {
        super(message, cause);
    }

    public EapCheckedException(Throwable cause) {
        super(cause);
    }

    public EapCheckedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
