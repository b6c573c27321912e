/*
 * Keeps the System.currentTimeMillis time at which each AP MAC was added, in a static concurrent
 * map that UpgradeTimeoutTask scans for stale entries.
 */
package com.elranex.eap.monitor.monitor.upgrade;

import java.util.concurrent.ConcurrentHashMap;

public class UpgradeTimeoutStore {
	private static ConcurrentHashMap<String,Long> upgradeTimeoutMap=new ConcurrentHashMap<String,Long>();

	/**
	 * @return the upgradeTimeoutMap
	 */
	public static ConcurrentHashMap<String, Long> getUpgradeTimeoutMap() {
		return upgradeTimeoutMap;
	}
	/**
	 * @param upgradeTimeoutMap the upgradeTimeoutMap to set
	 */
	public static void setUpgradeTimeoutMap(
			ConcurrentHashMap<String, Long> upgradeTimeoutMap) {
		UpgradeTimeoutStore.upgradeTimeoutMap = upgradeTimeoutMap;
	}
	public static void add(String apMac){
		// Adding an AP again restarts its timer.
		upgradeTimeoutMap.put(apMac, System.currentTimeMillis());
	}
	public static void delete(String apMac){
		upgradeTimeoutMap.remove(apMac);
	}

}
