/*
 * Lifecycle states of a device, each carrying an integer code.
 */
package com.elranex.eap.device;

public enum DeviceStatus {

	INIT(0), PENDING(1), CONNECTED(3), CONNECTING(2), DISCONNECTED(4), CONNECTFAIL(5);

	int	code;

	DeviceStatus(int code) {
		this.code = code;
	}
}
