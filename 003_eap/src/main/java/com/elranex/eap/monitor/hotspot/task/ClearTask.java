/*
 * Runs a Spring-scheduled cleanup that calls the voucher service's clearVouchers with 0L and then
 * the local user service's clearLocalUsers.
 */
package com.elranex.eap.monitor.hotspot.task;

import com.elranex.eap.monitor.hotspot.service.LocalUserServiceI;
import com.elranex.eap.monitor.hotspot.service.VoucherServiceI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ClearTask {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
	private VoucherServiceI voucherService;
	@Autowired
	private LocalUserServiceI localUserService;
	
	/**
	 * fixedDelay is 1000*60*60*6 = 21,600,000 ms, six hours, counted from the end of the previous
	 * run, so two runs never overlap.
	 */
	@Scheduled(fixedDelay=1000*60*60*6)
	public void clearVoucher() {
		voucherService.clearVouchers(0L);
		localUserService.clearLocalUsers();
	}

}
