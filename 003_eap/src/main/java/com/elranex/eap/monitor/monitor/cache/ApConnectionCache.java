/*
 * Keeps two process-wide traffic baselines per AP MAC as static concurrent maps of BasicStat. The
 * add base grows by each reported total, while the del base holds only the latest total. Callers
 * read a baseline through the get*Traffic methods, which yield 0 for an unknown MAC. clearAddBase
 * empties only the add base, and the setters swap in a whole new map.
 */
package com.elranex.eap.monitor.monitor.cache;

import com.elranex.eap.domain.eap.bean.BasicStat;
import com.elranex.eap.util.date.DayTime;

import java.util.concurrent.ConcurrentHashMap;

public class ApConnectionCache {
	
	//存放ap的初始connection, key: apMac
	private static ConcurrentHashMap<String,BasicStat> addBaseMap = new ConcurrentHashMap<String, BasicStat>();
	
	//存放ap的最后一个connection, key: apMac
	private static ConcurrentHashMap<String,BasicStat> delBaseMap = new ConcurrentHashMap<String, BasicStat>();
	
	public static ConcurrentHashMap<String, BasicStat> getAddBaseMap() {
		return addBaseMap;
	}

	public static void setAddBaseMap(ConcurrentHashMap<String, BasicStat> addBaseMap) {
		ApConnectionCache.addBaseMap = addBaseMap;
	}

	public static ConcurrentHashMap<String, BasicStat> getDelBaseMap() {
		return delBaseMap;
	}

	public static void setDelBaseMap(ConcurrentHashMap<String, BasicStat> delBaseMap) {
		ApConnectionCache.delBaseMap = delBaseMap;
	}
	
	public static Long getAddBaseTraffic(String apMac) {
		BasicStat bs = addBaseMap.get(apMac);
		return bs == null ? 0 : bs.getTotalTraffic();
	}
	
	public static Long getDelBaseTraffic(String apMac) {
		BasicStat bs = delBaseMap.get(apMac);
		return bs == null ? 0 : bs.getTotalTraffic();
	}
	

	public static void clearAddBase() {
		addBaseMap.clear();
	}
	
	/**
	 * Accumulates: refreshAddBase("m",100) then refreshAddBase("m",50) leaves 150. The hour stamp
	 * is set only when the entry is first created, and later calls keep it.
	 */
	public static void refreshAddBase(String apMac,long total) {
		
		BasicStat bs = addBaseMap.get(apMac);
		if(bs == null) {
			addBaseMap.put(apMac, new BasicStat(total,DayTime.getCurrentHour()));
		}else {
			bs.setTotalTraffic(bs.getTotalTraffic() + total);
		}
	}
	
	/**
	 * Overwrites instead of adding: the same two calls leave 50, and the creation hour again stays
	 * as first stamped.
	 */
	public static void refreshDelBase(String apMac,long total) {
		
		BasicStat bs = delBaseMap.get(apMac);
		if(bs == null) {
			delBaseMap.put(apMac, new BasicStat(total, DayTime.getCurrentHour()));
		}else {
			bs.setTotalTraffic(total);
		}
	}

}
