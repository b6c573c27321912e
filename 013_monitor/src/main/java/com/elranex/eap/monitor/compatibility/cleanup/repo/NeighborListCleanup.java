/*
 * Upgrade task that empties the AP neighbor-list repository. init looks the repository bean up by
 * type in the web application context and execute deletes all its records, so init must run first
 * or execute fails on a null field.
 */
package com.elranex.eap.monitor.compatibility.cleanup.repo;

import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.roaming.repo.IApNeighborListRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

public class NeighborListCleanup extends UpgradeTask {

    private IApNeighborListRepository neighborListRepository;

    public NeighborListCleanup(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        neighborListRepository.deleteAll();
    }

    @Override
    protected void init() {
        this.neighborListRepository = WebApplicationContextHolder.getWebApplicationContext().getBean(
            IApNeighborListRepository.class);
    }

}
