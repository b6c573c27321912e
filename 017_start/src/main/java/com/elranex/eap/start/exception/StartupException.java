/*
 * Signals a failure while a service starts, stops or checks its ports. Every constructor passes
 * its message and cause on to EapException, and the two that take an ErrorCode also store it with
 * setErrorCode, so callers can tell a port conflict from an I/O error.
 */
package com.elranex.eap.start.exception;

import com.elranex.eap.exception.EapException;
import com.elranex.eap.exception.ErrorCode;

/**
 * 
 * 启动相关异常类.
 * 
 */
public class StartupException extends EapException {

    private static final long serialVersionUID = 6217912259686241147L;

    public StartupException() {
        super();
    }

    public StartupException(ErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.setErrorCode(code);
    }

    public StartupException(ErrorCode code, String message) {
        super(message);
        this.setErrorCode(code);

    }

    public StartupException(String message) {
        super(message);
    }

    public StartupException(String message, Throwable cause) {
        super(message, cause);
    }

    public StartupException(Throwable cause) {
        super(cause);
    }

    public StartupException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
