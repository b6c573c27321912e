// Stand-in for the vendor's cloud SDK, which cannot be had: only the members this project calls.
package com.tplink.eap.cloudsdk.client;

/**
 * Events after which the SDK re-establishes its cloud connection.
 */
public enum ReconnectionEvent {
    DEVICE_BINDED, DEVICE_UNBOUND
}
