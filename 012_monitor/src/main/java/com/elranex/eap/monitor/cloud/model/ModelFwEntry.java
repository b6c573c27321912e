/*
 * Jackson data holder for one device model: the modelModelVersion string, apCount, the curFws
 * list, lastFw, fwReleaseLog and the supportOnlineUpgrade flag; it has only getters and setters.
 */
package com.elranex.eap.monitor.cloud.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Null fields such as curFws or fwReleaseLog are left out of the JSON, but apCount and
 * supportOnlineUpgrade are primitives, so they are always written, as 0 or false when unset.
 */
@JsonInclude(value= JsonInclude.Include.NON_NULL)
public class ModelFwEntry {
	private String modelModelVersion;
	private int apCount;
	private List<String> curFws;
	private String lastFw;
	private String fwReleaseLog;
	private boolean supportOnlineUpgrade;
	
	public String getModelModelVersion() {
		return modelModelVersion;
	}
	public void setModelModelVersion(String modelModelVersion) {
		this.modelModelVersion = modelModelVersion;
	}
	public int getApCount() {
		return apCount;
	}
	public void setApCount(int apCount) {
		this.apCount = apCount;
	}
	public List<String> getCurFws() {
		return curFws;
	}
	/**
	 * Keeps the caller's list reference, so later changes to that list show through this entry.
	 */
	public void setCurFws(List<String> curFws) {
		this.curFws = curFws;
	}
	public String getLastFw() {
		return lastFw;
	}
	public void setLastFw(String lastFw) {
		this.lastFw = lastFw;
	}
	public String getFwReleaseLog() {
		return fwReleaseLog;
	}
	public void setFwReleaseLog(String fwReleaseLog) {
		this.fwReleaseLog = fwReleaseLog;
	}
	public boolean isSupportOnlineUpgrade() {
		return supportOnlineUpgrade;
	}
	public void setSupportOnlineUpgrade(boolean supportOnlineUpgrade) {
		this.supportOnlineUpgrade = supportOnlineUpgrade;
	}
}
