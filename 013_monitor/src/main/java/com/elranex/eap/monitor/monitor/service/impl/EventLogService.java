package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.domain.data.log.OmadaLog;
import com.elranex.eap.eventlog.LogService;
import com.elranex.eap.monitor.monitor.repo.OmadaLogRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The controller's event log ("omadaLogService"): stores the records OmadaLogWriter builds from
 * published events.
 */
@Service("omadaLogService")
public class EventLogService implements LogService {

    @Autowired
    private OmadaLogRepository omadaLogRepository;

    /**
     * A null record is ignored.
     */
    @Override
    public void addLog(OmadaLog log) {
        if (log == null) {
            return;
        }
        // Spring Data's save inserts a new record, or replaces the stored one when the record
        // already has an id.
        omadaLogRepository.save(log);
    }
}
