package com.elranex.eap.ui.discoveryutility.messaging;

/**
 * message type
 *
 */
public enum MessageType {

    /**
     * new message, an ap has been discovered
     */
    DISCOVER,

    /**
     * update message, the status of a known ap has changed
     */
    UPDATE,

    /**
     * delete message, the ap is removed and shown as unreachable
     */
    DELETE,

    /**
     * the ap has not been heard from in time, it is removed and shown as unreachable
     */
    PENDING_TIMEOUT;

}
