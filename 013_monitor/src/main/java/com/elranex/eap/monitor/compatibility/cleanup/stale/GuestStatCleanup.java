/*
 * Upgrade task that deletes every current guest statistic. init fetches the repository by the bean
 * name "statCurGuestRepository" and casts it; execute calls deleteAll on it, so init must run
 * before execute.
 */
package com.elranex.eap.monitor.compatibility.cleanup.stale;

import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.portal.repo.StatCurGuestRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

public class GuestStatCleanup extends UpgradeTask {

    private StatCurGuestRepository guestStatRepository;

    public GuestStatCleanup(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        guestStatRepository.deleteAll();
    }

    @Override
    protected void init() {
        // The lookup is by name and cast, so a renamed bean or one of another type fails here.
        guestStatRepository = (StatCurGuestRepository) WebApplicationContextHolder
            .getWebApplicationContext()
            .getBean("statCurGuestRepository");
    }

}
