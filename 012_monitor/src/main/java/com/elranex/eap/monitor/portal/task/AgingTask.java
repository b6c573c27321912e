/*
 * Spring-scheduled bean that drives periodic guest maintenance through the injected GuestServiceI;
 * with a fixed delay, the next run starts only after the previous one has finished.
 */
package com.elranex.eap.monitor.portal.task;

import com.elranex.eap.monitor.portal.service.GuestServiceI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AgingTask {

    @Autowired
    private GuestServiceI guestService;
    private Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * 30000 ms is 30 seconds between the end of one run and the next.
     */
    @Scheduled(fixedDelay = 30000)
    public void ageAuthorizations() {
        guestService.authAging();
    }
    
    /**
     * 86400000 ms is 24 hours between runs.
     */
    @Scheduled(fixedDelay = 86400000)
    public void cleanExpiredGuests() {
        guestService.cleanGuests();
    }
    
    
}
