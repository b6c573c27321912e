/*
 * Tracks one batch restore across threads: init sets the expected total and clears all state, each
 * AP's restore is opened by startRestore and closed by completeRestore or failRestore, and
 * getRestoreResult summarises the counters. Per-AP flags and start times live in two concurrent
 * maps keyed by MAC, while the counters change under a shared lock. mongoCrash ends the batch by
 * failing every AP still in progress.
 */
package com.elranex.eap.util.restore;

import java.util.concurrent.ConcurrentHashMap;

public class RestoreProgress {

	private static int restoreNum = 0;
	private static volatile int currentNum = 0; //restoring
	private static volatile int completeNum = 0; //already restored
	private static volatile int failNum = 0; //fail when restoring
	private static volatile boolean mongoCrashed = false;
	
	/**
	 * MACs whose restore has started but not yet completed or failed; only key presence matters.
	 */
	private static ConcurrentHashMap<String, Boolean> restoreMap = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Start time in epoch milliseconds for each in-progress MAC, removed together with its
	 * restoreMap entry.
	 */
	private static ConcurrentHashMap<String, Long> restoreTimeoutMap = new ConcurrentHashMap<String, Long>();
	
	private static Object lock = new Object();
	
	public static ConcurrentHashMap<String, Boolean> getRestoreMap() {
		return restoreMap;
	}

	public static void setRestoreMap(
			ConcurrentHashMap<String, Boolean> restoreMap) {
		RestoreProgress.restoreMap = restoreMap;
	}

	public static ConcurrentHashMap<String, Long> getRestoreTimeoutMap() {
		return restoreTimeoutMap;
	}

	public static void setRestoreTimeoutMap(
			ConcurrentHashMap<String, Long> restoreTimeoutMap) {
		RestoreProgress.restoreTimeoutMap = restoreTimeoutMap;
	}

	public static int getRestoreNum() {
		return restoreNum;
	}

	public static void setRestoreNum(int restoreNum) {
		RestoreProgress.restoreNum = restoreNum;
	}
	
	public static void init(int restoreNum) {
		restoreMap.clear();
		restoreTimeoutMap.clear();
		RestoreProgress.restoreNum = restoreNum;
		currentNum = 0; 
		completeNum = 0; 
		failNum = 0; 
		mongoCrashed = false;
	}
	
	public static void startRestore(String apMac) {
		restoreMap.put(apMac, true);
		restoreTimeoutMap.put(apMac, System.currentTimeMillis());
		synchronized (lock) {
			currentNum++;
		}
	}
	
	public static void completeRestore(String apMac) {
		restoreMap.remove(apMac);
		restoreTimeoutMap.remove(apMac);
		synchronized (lock) {
			completeNum++;
		}
	}
	
	public static void failRestore(String apMac) {
		restoreMap.remove(apMac);
		restoreTimeoutMap.remove(apMac);
		synchronized (lock) {
			failNum++;
		}
	}
	
	public static void mongoCrash() {
		synchronized (lock) {
			mongoCrashed = true;
		}
		// Keys are fetched afresh on each pass; failRestore removes that key, so the loop ends
		// once the map is empty.
		while (restoreMap.keys().hasMoreElements()) {
			String failMac = restoreMap.keys().nextElement();
			failRestore(failMac);
		}
	}
	
	public static boolean isMongoCrash() {
		return mongoCrashed;
	}
	
	public static boolean isRestoring(String apMac) {
		return restoreMap.get(apMac) != null;
	}
	
	public static boolean allFinished() {
		return (completeNum + failNum) == restoreNum;
	}
	
	/**
	 * After a crash every AP not completed counts as failed, e.g. restoreNum 10 and completeNum 4
	 * give the arguments true, 10, 4, 6, 10.
	 */
	public static RestoreResult getRestoreResult() {
		if (mongoCrashed) {
			return new RestoreResult(true, restoreNum, completeNum, (restoreNum - completeNum), restoreNum);
		}
		return new RestoreResult(allFinished(), currentNum, completeNum, failNum, restoreNum);
	}
}
