/*
 * Selects the RuleFieldCopier branch and the rule class its casts expect.
 */
package com.elranex.eap.monitor.globalsetting.support;

public enum RuleType {
    MACFILTER,
    MACADDRESS,
    SCHEDULER,
    SCHEDULERTIME
}
