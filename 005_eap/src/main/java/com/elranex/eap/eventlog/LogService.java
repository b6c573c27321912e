/*
 * Persistence sink that OmadaLogWriter hands each fully built OmadaLog record to.
 */
package com.elranex.eap.eventlog;

import com.elranex.eap.domain.data.log.OmadaLog;

public interface LogService {
    void addLog(OmadaLog log);
}
