/*
 * Proxy request kinds, each holding an integer code from 0 to 4 in declaration order.
 */
package com.elranex.eap.monitor.cloud.proxy.constant;

public enum ProxyRequestType {
	INVALID_REQUEST(0),
	CONNECT(1),
	RECONNECT(2),
	RESUME_SERVER_KEY(3),
	WAIT_CONNECT(4);
	
	private int value;
	public int getValue() {
		return value;
	}
	/**
	 * The code lives on the shared enum constant, so changing it affects every user in the JVM.
	 */
	public void setValue(int value) {
		this.value = value;
	}
	private ProxyRequestType(int value) {
		this.value = value;
	}
	
	

}
