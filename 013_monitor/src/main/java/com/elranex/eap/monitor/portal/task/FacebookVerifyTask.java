/*
 * Every five minutes, timed from the end of the previous run, asks the Facebook service to verify
 * all authenticating data. It does so only when the controller is started, is not stopping and is
 * not restoring its database. Exceptions are logged with their stack trace and are not rethrown.
 */
package com.elranex.eap.monitor.portal.task;

import com.elranex.eap.monitor.globalsetting.service.FacebookServiceI;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.omadac.ControllerStateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

@KeepClass
public class FacebookVerifyTask {
	private FacebookServiceI facebookService;
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	public void setFacebookService(FacebookServiceI facebookService) {
		this.facebookService = facebookService;
	}
	
	@Scheduled(fixedDelay=5*60*1000)
	public void doTask() {
		try {
			this.verifyFacebookData();
		} catch(Exception e) {
			logger.error(e.toString(), e);
		}
	}
	
	private void verifyFacebookData() {
        // A skipped run is simply tried again after the next five-minute delay.
        if (!ControllerStateUtil.isStarted() || ControllerStateUtil.isStopping() || ControllerStateUtil.isRestoringDb()) {
            logger.debug("FacebookVerifyTask isn't prepared to handle as controller is not ok or is restoring db");
            return;
        }
		this.facebookService.verifyAllAuthingData();
	}
}
