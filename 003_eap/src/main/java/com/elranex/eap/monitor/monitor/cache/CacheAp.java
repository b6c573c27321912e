/*
 * Holds one AP's cached snapshot as plain mutable fields: its monitor info, current load stat,
 * per-SSID stats and log entries.
 */
package com.elranex.eap.monitor.monitor.cache;

import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;

import java.util.List;

/**
 * 
 *	缓存ap
 */
public class CacheAp {
	
	//ap的信息
	private ApMonitorInfo ami;
	//ap的负载
	private StatCurrentAp sca;
	//ap的ssid
	private List<StatCurrentSsid> scss;
	//log
	private List<LogInfo> logs;
	
	
	public ApMonitorInfo getAmi() {
		return ami;
	}
	public void setAmi(ApMonitorInfo ami) {
		this.ami = ami;
	}
	public StatCurrentAp getSca() {
		return sca;
	}
	public void setSca(StatCurrentAp sca) {
		this.sca = sca;
	}
	public List<StatCurrentSsid> getScss() {
		return scss;
	}
	public void setScss(List<StatCurrentSsid> scss) {
		this.scss = scss;
	}
	
	
	public List<LogInfo> getLogs() {
		return logs;
	}
	public void setLogs(List<LogInfo> logs) {
		this.logs = logs;
	}

	public CacheAp() {
		
	}
	
	/**
	 * Leaves load, SSID stats and logs null. CacheStore.addCacheAp still accepts such an entry,
	 * because it only requires the monitor info to be non-null.
	 */
	public CacheAp(ApMonitorInfo ami) {
		this.ami = ami;
	}
	
	/**
	 * Stores the given list references as they are. CacheStore's log merge may later append to
	 * this logs list in place.
	 */
	public CacheAp(ApMonitorInfo ami, StatCurrentAp sca, List<StatCurrentSsid> scss, List<LogInfo> logs) {
		this.ami = ami;
		this.sca = sca;
		this.scss = scss;
		this.logs = logs;
	}
	
}
