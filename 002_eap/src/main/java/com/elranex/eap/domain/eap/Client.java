/*
 * Maps one client station to a document in the MongoDB "client" collection through Spring Data
 * annotations, with plain getters and setters and no logic of its own. The compound indexes all
 * start with site, apMac or isActive, so queries that filter on a leading prefix of one of them,
 * such as site plus isActive, can use that index. The scc and slc fields are transient: callers
 * attach the current and lifetime statistics in memory, and they are never written or read back.
 */
package com.elranex.eap.domain.eap;

import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Client stations connect to a Eap network.
 * 
 */

@Document(collection = "client")
@CompoundIndexes({@CompoundIndex(name="apMac_isActive",def="{'apMac':1, 'isActive':1}"),
		@CompoundIndex(name = "site_isActive_apMac_radioId", def = "{'site':1, 'isActive':1, 'apMac':1, 'radioId':1}"),
		@CompoundIndex(name = "site_isActive_ssid", def = "{'site':1, 'isActive':1, 'ssid':1}"),
		@CompoundIndex(name = "isActive_isGuest_site", def = "{'isActive':1, 'isGuest':1, 'site':1}")})
public class Client {
	// Mapped to the document's _id, and left null on a new object so that Spring Data generates
	// one when it is first saved.
	@Id
	private String id;
	private String name;
	// Declares a single-field index on mac, separate from the compound indexes, so lookups by
	// station address alone don't scan the collection.
	@Indexed
	private String mac;
	private String apMac;
	private String apName;
	private String ssid;
    // These signal fields are boxed, so null means the value was never set or is absent from the
    // stored document.
    private Integer snr;
	private Integer ccq;
	private Integer rssi;
	// Unlike the signal fields, rate, download, upload and duration are primitives, so an unset or
	// missing value reads as 0 and can't be told apart from a real zero.
	private double rate;
	private long download;
	private long upload;
	private long duration;
	// Boxed, so they stay null until set, for example on a client that has just been built.
	private Long firstSeen;
	private Long lastSeen;
	private boolean isGuest;
	private boolean isBlock;
	// The stored key comes from the field name, and the compound index definitions name isActive,
	// isGuest, apMac, site, ssid and radioId as strings, so renaming any of these fields leaves
	// the indexes pointing at keys that no longer exist.
	private boolean isActive;
	private Integer radioId;
	private Long authDuration;
	private String ip;
	// Kept next to the ip string, but the two are set separately and nothing here keeps them
	// consistent.
	private Long longIp;

	// Indexed on its own, and also the leading key of three of the compound indexes.
	@Indexed
	private String site;
	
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public Long getFirstSeen() {
		return firstSeen;
	}

	public void setFirstSeen(Long firstSeen) {
		this.firstSeen = firstSeen;
	}

	public Long getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(Long lastSeen) {
		this.lastSeen = lastSeen;
	}

	public boolean isGuest() {
		return isGuest;
	}

	public void setGuest(boolean isGuest) {
		this.isGuest = isGuest;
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

	public Integer getSnr() {
		return snr;
	}

	public void setSnr(Integer snr) {
		this.snr = snr;
	}

	public Integer getCcq() {
		return ccq;
	}

	public void setCcq(Integer ccq) {
		this.ccq = ccq;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getApMac() {
		return apMac;
	}

	public void setApMac(String apMac) {
		this.apMac = apMac;
	}

	public String getApName() {
		return apName;
	}

	public void setApName(String apName) {
		this.apName = apName;
	}
	// Not persisted, so after a load it is null until a caller sets it.
	@Transient
	private StatCurrentClient scc;

	public StatCurrentClient getScc() {
		return scc;
	}

	public void setScc(StatCurrentClient scc) {
		this.scc = scc;
	}
	@Transient
	private StatLifeClient slc;

	public StatLifeClient getSlc() {
		return slc;
	}

	public void setSlc(StatLifeClient slc) {
		this.slc = slc;
	}

	public long getDownload() {
		return download;
	}

	public void setDownload(long download) {
		this.download = download;
	}

	public long getUpload() {
		return upload;
	}

	public void setUpload(long upload) {
		this.upload = upload;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public Integer getRadioId() {
		return radioId;
	}

	public void setRadioId(Integer radioId) {
		this.radioId = radioId;
	}

	public Long getAuthDuration() {
		return authDuration;
	}

	public void setAuthDuration(Long authDuration) {
		this.authDuration = authDuration;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Long getLongIp() {
		return longIp;
	}

	public void setLongIp(Long longIp) {
		this.longIp = longIp;
	}

	public void setRssi(Integer rssi) {
		this.rssi = rssi;
	}

	public Integer getRssi() {
		return rssi;
	}

	// Has no mapping annotation, so it is stored as an embedded sub-document of the client.
	private ClientRateLimitSetting clientRateLimitSetting;

	public void setClientRateLimitSetting(
			ClientRateLimitSetting clientRateLimitSetting) {
		this.clientRateLimitSetting = clientRateLimitSetting;
	}

	public ClientRateLimitSetting getClientRateLimitSetting() {
		return clientRateLimitSetting;
	}

	@Override
	public String toString() {
		// Reflection walks every field, including the transient scc and slc, so their own toString
		// output is nested in the result.
		return ToStringBuilder.reflectionToString(this);
	}
}
