/*
 * Selects which compatibility commands CompatibleSelector builds for each step.
 */
package com.elranex.eap.monitor.compatibility;

public enum OperationType {
    Install,
    Restore
}
