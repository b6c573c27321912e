/*
 * Defines the base runtime exception, which can carry an ErrorCode besides the usual message and
 * cause. The constructors mirror RuntimeException's and none of them sets the code, so
 * getErrorCode returns null until a caller attaches one with setErrorCode.
 */
package com.elranex.eap.exception;

/**
 * EAP产品线的异常定义
 */
public class EapException extends RuntimeException {
    private static final long serialVersionUID = -4859753509005271883L;

    /**
     * Protected so subclasses can assign it directly instead of going through the setter.
     */
    protected ErrorCode errorCode;

    public EapException() {
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public EapException(String message) {
        super(message);
    }

    public EapException(String message, Throwable cause) {
        super(message, cause);
    }

    public EapException(Throwable cause) {
        super(cause);
    }

    public EapException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
