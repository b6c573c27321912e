/*
 * Per-key upgrade states whose ordinals 0 to 2 StatusTracker.getState returns.
 */
package com.elranex.eap.util.upgrade;

public enum ItemState {
    INIT,
    WAITING,
    RESPONSE
}
