/*
 * Compatibility levels of backup formats, listed oldest first, each mapped from a version.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility;

public enum RestoreCompatibleType {
    V0,
    V302,

    V310
}
