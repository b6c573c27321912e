/*
 * Deletes every StatRADaily record as an upgrade step, without migrating any of them. init fetches
 * the statRADailyRepository bean by name, and execute calls deleteAll on it.
 */
package com.elranex.eap.monitor.compatibility.v310;

import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.monitor.repo.StatRADailyRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatRADailyCompatible extends UpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(StatRADailyCompatible.class);
    private StatRADailyRepository statRADailyRepository;

    public StatRADailyCompatible(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        log.info("Deletes all StatRADaily when upgraded to v3.1");
        // After this call the collection is empty whatever it held before, so running the task
        // again has no further effect.
        statRADailyRepository.deleteAll();
    }

    @Override
    protected void init() {
        statRADailyRepository = (StatRADailyRepository) WebApplicationContextHolder.getWebApplicationContext().getBean("statRADailyRepository");
    }
}
