/*
 * Batch progress states whose ordinals 0, 1 and 2 StatusTracker returns as Integer results.
 */
package com.elranex.eap.util.upgrade;

public enum TaskState {
    INIT,
    DOING,
    COMPLETE
}
