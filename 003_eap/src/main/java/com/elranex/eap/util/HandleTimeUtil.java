/*
 * Keeps process-wide timing records in static maps keyed by AP MAC address. refreshStart opens a
 * record with a new HandleTime, refreshMiddle and refreshEnd fill it in, and calcTime logs the two
 * intervals. A separate map records when a setting send began for each MAC, and another keeps the
 * latest end time under a single key. For each MAC, refreshStart must come first, because the
 * other refresh methods only log when no record exists.
 */
package com.elranex.eap.util;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleTimeUtil {
	private static long receiveTime = 0;
	private static ConcurrentHashMap<String, HandleTime> timeMap = new ConcurrentHashMap<String, HandleTime>();
	private static ConcurrentHashMap<String, Long> settingTimeMap = new ConcurrentHashMap<String, Long>();
	private static Logger logger = LoggerFactory.getLogger(HandleTimeUtil.class);
	private static ConcurrentHashMap<String, Long> endTimeMap = new ConcurrentHashMap<String, Long>();
	/**
	 * resetEnd zeros startTime and both counters but leaves endTimeMap as it is.
	 */
	private static Long startTime = 0L;

	private static int totalCount = 0;
	private static int finishedCount = 0;

	public static ConcurrentHashMap<String, Long> getEndTimeMap() {
		return endTimeMap;
	}

	public static void setEndTimeMap(ConcurrentHashMap<String, Long> endTimeMap) {
		HandleTimeUtil.endTimeMap = endTimeMap;
	}

	public static Long getStartTime() {
		return startTime;
	}

	public static void setStartTime(Long startTime) {
		HandleTimeUtil.startTime = startTime;
	}

	public static int getTotalCount() {
		return totalCount;
	}

	public static void setTotalCount(int totalCount) {
		HandleTimeUtil.totalCount = totalCount;
	}

	public static int getFinishedCount() {
		return finishedCount;
	}

	public static void setFinishedCount(int finishedCount) {
		HandleTimeUtil.finishedCount = finishedCount;
	}

	public static ConcurrentHashMap<String, HandleTime> getTimeMap() {
		return timeMap;
	}

	public static void setTimeMap(ConcurrentHashMap<String, HandleTime> timeMap) {
		HandleTimeUtil.timeMap = timeMap;
	}

	public static ConcurrentHashMap<String, Long> getSettingTimeMap() {
		return settingTimeMap;
	}

	public static void setSettingTimeMap(ConcurrentHashMap<String, Long> settingTimeMap) {
		HandleTimeUtil.settingTimeMap = settingTimeMap;
	}

	public static long getReceiveTime() {
		return receiveTime;
	}

	public static void setReceiveTime(long receiveTime) {
		HandleTimeUtil.receiveTime = receiveTime;
	}

	/**
	 * Empties only the per-MAC timing map; send-start times and the end time remain.
	 */
	public static void clear() {
		timeMap.clear();
	}

	public static void refreshEnd(String apMac, long end) {
		HandleTime ht = timeMap.get(apMac);
		if (ht == null) {
			logger.info("Error : cannot find the start info time of " + apMac);
		} else {
			ht.setEnd(end);
		}
	}

	/**
	 * Replaces any earlier record for the MAC, discarding its middle and end.
	 */
	public static void refreshStart(String apMac, long start) {
		timeMap.put(apMac, new HandleTime(start));
	}

	public static void refreshMiddle(String apMac, long middle) {
		HandleTime ht = timeMap.get(apMac);
		if (ht == null) {
			logger.info("Error : cannot find the start info time of " + apMac);
		} else {
			ht.setMiddle(middle);
		}
	}

	/**
	 * Divides differences by 1,000,000 and labels them ms, so start 0 and middle 2,500,000 log 2.5
	 * ms. A phase that was never recorded stays 0, so its interval comes out negative.
	 */
	public static void calcTime(String apMac) {
		HandleTime ht = timeMap.get(apMac);
		if (ht == null) {
			logger.info("no inform received for mac : " + apMac);
		} else {
			logger.info("handle inform time for mac : " + apMac + ", event check : "
					+ (ht.getMiddle() - ht.getStart()) / 1000000.0 + " ms, " + "write cache : "
					+ (ht.getEnd() - ht.getMiddle()) / 1000000.0 + " ms");
		}
	}

	public static void remove(String apMac) {
		timeMap.remove(apMac);
	}

	public static void startSendSetting(String apMac, long startTime) {
		settingTimeMap.put(apMac, startTime);
	}

	public static void removeSendTime(String apMac) {
		settingTimeMap.remove(apMac);
	}

	public static Long getStartSendTime(String apMac) {
		return settingTimeMap.get(apMac);
	}

	/**
	 * Keeps the largest value seen: after setEndTime(100), a later setEndTime(80) leaves 100 and
	 * setEndTime(120) replaces it. A null end throws NullPointerException in either branch, from
	 * the map or from unboxing.
	 */
	public static void setEndTime(Long end) {
		Long old = endTimeMap.get("endTime");
		if (old == null) {
			endTimeMap.put("endTime", end);
		} else {
			if (old < end) {
				endTimeMap.put("endTime", end);
			}
		}
	}
	
	/**
	 * Equals the literal key that setEndTime and getEndTime use.
	 */
	public static final String TOTAL_TIME_KEY = "endTime";
	
	/**
	 * Returns null until the first setEndTime call.
	 */
	public static Long getEndTime() {
		return endTimeMap.get("endTime");
	}
	
	public static void resetEnd() {
		startTime = 0L;
		finishedCount = 0;
		totalCount = 0;
	}
}
