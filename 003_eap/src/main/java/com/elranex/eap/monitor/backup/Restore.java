/*
 * Contract for restoring from an encrypted string and returning the outcome.
 */
package com.elranex.eap.monitor.backup;

import com.elranex.eap.domain.global.OperationResult;

public interface Restore {
    public OperationResult restore(String dataEncrypt);
}
