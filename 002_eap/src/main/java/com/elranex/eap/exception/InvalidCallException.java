package com.elranex.eap.exception;

/**
 * Thrown when a method is called in a state or with arguments that do not allow the call.
 */
public class InvalidCallException extends RuntimeException {

    /**
     * Fixed serial version; the exception is unchecked, so callers need not declare it.
     */
    private static final long serialVersionUID = 1L;

    public InvalidCallException(String message) {
        super(message);
    }

    public InvalidCallException(Throwable cause) {
        super(cause);
    }
}
