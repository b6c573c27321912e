/*
 * Upgrade task that deletes every entry in the record repository. init fetches the bean by the
 * name "recordRepository" and casts it, and execute calls deleteAll on it, so init has to run
 * first.
 */
package com.elranex.eap.monitor.compatibility.cleanup.repo;

import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.record.repo.RecordRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

public class RecordCleanup extends UpgradeTask {

    private RecordRepository recordRepository;

    public RecordCleanup(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        recordRepository.deleteAll();
    }

    @Override
    protected void init() {
        // The lookup is by bean name, so a renamed bean or one of another type fails here rather
        // than at execute.
        recordRepository = (RecordRepository) WebApplicationContextHolder
            .getWebApplicationContext()
            .getBean("recordRepository");
    }

}
