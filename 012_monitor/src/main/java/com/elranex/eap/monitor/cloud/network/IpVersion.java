/*
 * Selects the IP address family when listing local addresses.
 */
package com.elranex.eap.monitor.cloud.network;

public enum IpVersion {
    V4, V6
}
