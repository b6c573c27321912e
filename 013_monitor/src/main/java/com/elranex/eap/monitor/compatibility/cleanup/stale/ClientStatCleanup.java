/*
 * Upgrade task that deletes every current client statistic. init fetches the repository by the
 * bean name "statCurClientRepository" and casts it; execute calls deleteAll on it, so init must
 * run before execute.
 */
package com.elranex.eap.monitor.compatibility.cleanup.stale;

import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.monitor.repo.StatCurClientRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

public class ClientStatCleanup extends UpgradeTask {

    private StatCurClientRepository clientStatRepository;

    public ClientStatCleanup(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        clientStatRepository.deleteAll();
    }

    @Override
    protected void init() {
        // The lookup is by name and cast, so a renamed bean or one of another type fails here.
        clientStatRepository = (StatCurClientRepository) WebApplicationContextHolder
            .getWebApplicationContext()
            .getBean("statCurClientRepository");
    }

}
