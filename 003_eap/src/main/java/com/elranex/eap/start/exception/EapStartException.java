/*
 * Checked exception type for the start module. The constructors that take an ErrorCode pass the
 * message and cause to the superclass and then attach the code through setErrorCode. The other
 * constructors only delegate, so those instances carry whatever error code the superclass defaults
 * to.
 */
package com.elranex.eap.start.exception;

import com.elranex.eap.exception.EapException;
import com.elranex.eap.exception.ErrorCode;

public class EapStartException extends EapException {

    private static final long serialVersionUID = 6217912259686241147L;

    public EapStartException() {
    }

	/**
	 * The code is set after the superclass constructor returns, because Java requires the super
	 * call first.
	 */
	public EapStartException(ErrorCode errorCode, String message, Throwable cause) {
		super(message, cause);
		setErrorCode(errorCode);
	}

	public EapStartException(ErrorCode errorCode, String message) {
		super(message);
		setErrorCode(errorCode);
	}

    public EapStartException(String message) {
        super(message);
    }

    public EapStartException(String message, Throwable cause) {
        super(message, cause);
    }

    public EapStartException(Throwable cause) {
        super(cause);
    }

    public EapStartException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
