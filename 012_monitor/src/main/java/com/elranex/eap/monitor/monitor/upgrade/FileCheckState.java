/*
 * The outcomes that a single AP key can report for a sent upgrade file.
 */
package com.elranex.eap.monitor.monitor.upgrade;

public enum FileCheckState {

    FILE_CHECK_OK,
    FILE_CHECK_FAIL,
    FILE_SEND_FAIL,
    FILE_SAME_VERSION
}
