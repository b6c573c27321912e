/*
 * Three timeout kinds, for the pending, adopt and connected stages, with no data.
 */
package com.elranex.eap.domain.message;

public enum TimeoutType {
    PENDING_TIMEOUT, ADOPT_TIMEOUT, CONNECTED_TIMEOUT;
}
