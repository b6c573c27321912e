/*
 * Connection states of the proxy link, stored on ProxyServer through ProxyServerHolder.
 */
package com.elranex.eap.monitor.cloud.proxy.constant;

public enum ConnectionStatus {
	
	CONNECTING, RECONNECTING, CONNECTED, DISCONNECTED;

}
