/*
 * Spring-scheduled bean that periodically asks the injected FacebookServiceI to verify all its
 * authorizing data.
 */
package com.elranex.eap.monitor.portal.task;

import com.elranex.eap.monitor.globalsetting.service.FacebookServiceI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class FacebookVerifyTask {

    private Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private FacebookServiceI facebookService;
   
    
    /**
     * 300000 ms is five minutes from the end of one run to the start of the next.
     */
    @Scheduled(fixedDelay = 300000)
    public void verifyFacebookAuthing() {
        facebookService.verifyAllAuthingData();
    }
    
    
}
