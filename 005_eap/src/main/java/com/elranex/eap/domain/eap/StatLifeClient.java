/*
 * Keeps a client's lifetime totals in the MongoDB collection statlifeclient: online duration,
 * download, upload and total traffic, last-seen time and site, plus flags for active, block-list
 * and guest state and an optional rate limit. An instance is either built empty and filled by
 * setters, or seeded from a StatCurrentClient snapshot with a caller-given lastSeen. Most lookup
 * fields carry @Indexed, so filtering and sorting on them can use an index.
 */
package com.elranex.eap.domain.eap;

import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "statlifeclient")
public class StatLifeClient {
	@Id
	private String id;
	@Indexed
	private String mac;
	@Indexed
	private String hostname;
	/**
	 * 总在线时长
	 */
	@Indexed
	private Long duration;
	/**
	 * 下载流量总量
	 */
	@Indexed
	private Long download;
	/**
	 * 上传流量总量
	 */
	@Indexed
	private Long upload;
	/**
	 * 流量总量
	 */
	@Indexed
	private Long totalTraffic;
	/**
	 * Primitive, so an unset value reads as 0.
	 */
	@Indexed
	private long lastSeen;
	@Indexed
	private String site;
	/**
	 * 活跃状态
	 */
	private boolean isActive;
	/**
	 * 黑白名单设置状态，true：在黑名单里；false:在白名单里
	 */
	private boolean isBlock;
	private boolean isGuest;
	private ClientRateLimitSetting clientRateLimitSetting;

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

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

	/**
	 * The bean property is exposed as block while the stored field keeps the name isBlock; the
	 * same holds for active and guest.
	 */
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

	public void setClientRateLimitSetting(ClientRateLimitSetting clientRateLimitSetting) {
		this.clientRateLimitSetting = clientRateLimitSetting;
	}

	public ClientRateLimitSetting getClientRateLimitSetting() {
		return clientRateLimitSetting;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	public StatLifeClient() {
	}

	/**
	 * Copies only identity, traffic, duration and site values. The id stays null, so saving
	 * creates a new document with a generated id. The three flags stay false and
	 * clientRateLimitSetting stays null.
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
}
