/*
 * Runs a loop until every MAC in upgradeList has an UpgradeStatus, scanning UpgradeTimeoutStore
 * about once a second. Each entry older than 30 s is marked FILE_SEND_FAIL and removed from the
 * timeout store. It is dropped from ApStatusStore if still upgrading, gets a failure in
 * SingleUpgradeResult if tracked, and raises an alert event. Writing FILE_SEND_FAIL is what lets
 * isFinished become true for APs that never answer. The scan covers the whole store, not only
 * upgradeList.
 */
package com.elranex.eap.monitor.monitor.upgrade;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.monitor.monitor.eventer.EventerManager;
import com.elranex.eap.monitor.monitor.realtime.ApStatusStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *   A task that, until every AP in the upgrade list has a status, checks
 * UpgradeTimeoutStore and marks APs whose upgrade has timed out as failed.
 *
 */
public class UpgradeTimeoutTask implements Runnable{
	
	//upgrade timeout period 30 seconds
	private static final int UPGRADE_TIMEOUT = 1000 * 30;
	
	private static final Logger logger = LoggerFactory.getLogger(UpgradeTimeoutTask.class);
	
	/**
	 * With the default empty list, run returns at once, so the list must be set before the task
	 * starts.
	 */
	private List<String> upgradeList = new ArrayList<String>();

	public List<String> getUpgradeList() {
		return upgradeList;
	}

	public void setUpgradeList(List<String> upgradeList) {
		this.upgradeList = upgradeList;
	}
	public static int getUpgradeTimeout() {
		return UPGRADE_TIMEOUT;
	}

	@Override
	public void run() {
		// A listed MAC with no timeout entry must get its status elsewhere for the loop to end.
		while(!UpgradeStatus.isFinished(upgradeList)){
			logger.debug("upgrade timeout task is running...");
			Iterator<Map.Entry<String, Long>> timeoutIter=UpgradeTimeoutStore.getUpgradeTimeoutMap().entrySet().iterator();
			while(timeoutIter.hasNext()){
				Map.Entry<String,Long> entry = timeoutIter.next();
				// Fails only after strictly more than 30000 ms.
				if(System.currentTimeMillis()-entry.getValue()>UPGRADE_TIMEOUT){
					logger.debug("upgrade timeout: " + entry.getKey());
					UpgradeStatus.setStatus(entry.getKey(), UpgradeStatus.Status.FILE_SEND_FAIL);
					// Removing while iterating is allowed here, because ConcurrentHashMap's
					// iterator is weakly consistent and does not throw.
					UpgradeTimeoutStore.delete(entry.getKey());
					if (ApStatusStore.isUpgrading(entry.getKey())) {
						ApStatusStore.delete(entry.getKey());
					}
					
					// Only APs still tracked are overwritten, so results already handed out are
					// not added back.
					if (SingleUpgradeResult.isSingleUpgrade(entry.getKey())) {
						SingleUpgradeResult.refreshUpgradeResult(entry.getKey(),
								new OperationResult(false,
								String.format("AP %s upgrade failed : failed to get upgrade result from AP, please check firmware version.", entry.getKey())));
					}
					EventerManager.getAlerter().event("AP",
											"UpgradeFail",
											String.format("AP %s upgrade failed : failed to get upgrade result from AP, please check firmware version.", entry.getKey()),
					                                entry.getKey());
				}
			}
			
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				logger.warn("exception .",e);
			}
			
		}
		logger.debug("upgrade timeout task finished.");
	}
	
}
