/*
 * Holds integer result codes: 0 and 1 for general outcomes, and 50002 for an upgrade to the same
 * version.
 */
package com.elranex.eap.domain.message;

public class ErrorCode {
	
	/**
	 * 通用返回值
	 */
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;

    /**
     * 50002~ Eap请求返回值
     */
    public static final int ERR_UPGRADE_SAME_VERSION = 50002;
}
