// Stand-in for the vendor's cloud SDK, which cannot be had: only the members this project calls.
package com.tplink.eap.cloudsdk.client;

/**
 * State of the SDK's connection to the cloud.
 */
public enum ConnectionStatus {
    CONNECTED, DISCONNECTED
}
