/*
 * The three cloud LED states CheckCloudStatusTask compares against to detect changes.
 */
package com.elranex.eap.monitor.cloud.task;

enum LedState
{
    DISCONNECTED,
    CONNECTED_WAIT_BINDING,
    CONNECTED_BOUND;
}
