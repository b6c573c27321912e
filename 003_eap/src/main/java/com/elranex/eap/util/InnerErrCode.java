package com.elranex.eap.util;

/**
 * Outcome of an outgoing HTTP call made by the controller: OK, or why the call did not complete.
 */
public enum InnerErrCode {

	/**
	 * The numbers are set explicitly, not taken from the order, so constants can be reordered
	 * without changing them. Only OK is 0.
	 */
	OK(0, "OK"),

	CONNECT_TIMEOUT(1, "Connection timed out."),

	SOCKET_TIMEOUT(2, "Read timed out."),

	NETWORK_ERROR(3, "Network error."),

	HANDLE_ERROR(4, "Failed to handle the response.");

	private final int errCode;

	private final String errMsg;

	InnerErrCode(int errCode, String errMsg) {
		this.errCode = errCode;
		this.errMsg = errMsg;
	}

	public int getErrCode() {
		return errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
