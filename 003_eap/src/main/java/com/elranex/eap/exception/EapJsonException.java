/*
 * EapException subtype whose five constructors only forward the message, cause and the suppression
 * and stack-trace flags to the matching parent constructors.
 */
package com.elranex.eap.exception;

public class EapJsonException extends EapException {
	private static final long serialVersionUID = 7177988331297044918L;

	public EapJsonException() {
	}
    public EapJsonException(String msg) {
    	super(msg);
	}
    public EapJsonException(String msg, Throwable cause) {
    	super(msg, cause);
	}
    public EapJsonException(Throwable t) {
    	super(t);
	}
    public EapJsonException(String msg, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(msg, cause, enableSuppression, writableStackTrace);
	}
}
