/*
 * Runs the guest authorization aging job every 30 seconds, timed from the end of the previous run.
 * It skips a run while the controller is not started, is stopping or is restoring its database.
 */
package com.elranex.eap.monitor.portal.task;

import com.elranex.eap.monitor.portal.service.GuestServiceI;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.omadac.ControllerStateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

@KeepClass
public class AgingTask {
	/**
	 * Set through the setter before the first scheduled run; every run calls it once the
	 * controller is ready.
	 */
	private GuestServiceI guestService;
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	public void setGuestService(GuestServiceI guestService) {
		this.guestService = guestService;
	}
	
	@Scheduled(fixedDelay=30*1000)
	public void doTask() {
		// Any exception is logged here with its stack trace and is not passed on to the scheduler.
		try {
			this.agingGuests();
		} catch(Exception e) {
			logger.error(e.toString(), e);
		}
	}
	
	private void agingGuests() {
        if (!ControllerStateUtil.isStarted() || ControllerStateUtil.isStopping() || ControllerStateUtil.isRestoringDb()) {
            logger.debug("AgingTask isn't prepared to handle as controller is not ok or is restoring db");
            return;
        }
		this.guestService.authAging();
	}
}
