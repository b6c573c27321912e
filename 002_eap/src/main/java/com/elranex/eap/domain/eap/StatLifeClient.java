/*
 * Keeps lifetime totals for one client station in the "statlifeclient" collection: traffic,
 * duration, last-seen time, hostname, flags and rate-limit settings. An instance is either created
 * empty by the mapper or built from a current-statistics snapshot through the copying constructor.
 */
package com.elranex.eap.domain.eap;

import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Lifetime statistics of a client station.
 * 
 */
@Document(collection = "statlifeclient")
public class StatLifeClient {
	@Id
	private String id;
	@Indexed
	private String mac;
	@Indexed
	private String hostname;
	@Indexed
	private Long duration;
	@Indexed
	private Long download;
	@Indexed
	private Long upload;
	@Indexed
	private Long totalTraffic;
	/**
	 * A primitive, so a document without it loads as 0, not null, unlike the boxed Long in Client.
	 */
	@Indexed
	private long lastSeen;
	
	@Indexed
	private String site;
	
	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}
	
	/**
	 * These flags are not indexed and default to false.
	 */
	private boolean isActive;
	private boolean isBlock;
	private boolean isGuest;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public Long getDownload() {
		return download;
	}

	public void setDownload(Long download) {
		this.download = download;
	}

	public Long getUpload() {
		return upload;
	}

	public void setUpload(Long upload) {
		this.upload = upload;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public Long getTotalTraffic() {
		return totalTraffic;
	}

	public void setTotalTraffic(Long totalTraffic) {
		this.totalTraffic = totalTraffic;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}

	public boolean isBlock() {
		return isBlock;
	}

	public void setBlock(boolean isBlock) {
		this.isBlock = isBlock;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isGuest() {
		return isGuest;
	}

	public void setGuest(boolean isGuest) {
		this.isGuest = isGuest;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * Has no mapping annotation, so it is stored as an embedded sub-document.
	 */
	private ClientRateLimitSetting clientRateLimitSetting;

	public void setClientRateLimitSetting(
			ClientRateLimitSetting clientRateLimitSetting) {
		this.clientRateLimitSetting = clientRateLimitSetting;
	}

	public ClientRateLimitSetting getClientRateLimitSetting() {
		return clientRateLimitSetting;
	}

	/**
	 * Lets the object be built empty, for example by Spring Data when reading a document, with
	 * every field filled afterwards.
	 */
	public StatLifeClient() {
	}

	/**
	 * Copies the identity, traffic, duration, hostname and site from the snapshot and takes
	 * lastSeen from the caller. The id, flags and rate limit keep their defaults (null or false),
	 * so saving the result inserts a new document unless an id is set first. A null scc throws
	 * NullPointerException on the first line.
	 */
	public StatLifeClient(StatCurrentClient scc, long lastSeen) {
		this.mac = scc.getMac();
		this.download = scc.getDownload();
		this.upload = scc.getUpload();
		this.totalTraffic = scc.getTotalTraffic();
		this.duration = scc.getDuration();
		this.hostname = scc.getHostname();
		this.lastSeen = lastSeen;
		this.site = scc.getSite();
	}

	@Override
	public String toString() {
		// Reflection includes every field, so new fields appear in the output without any change
		// here.
		return ToStringBuilder.reflectionToString(this);
	}

}
