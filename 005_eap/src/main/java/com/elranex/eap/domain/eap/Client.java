/*
 * Holds the stored state of one wireless client as a document in the "client" Mongo collection:
 * its identity, the AP and radio it is attached to, signal and rate readings, traffic totals,
 * life-cycle times, and guest, block and active flags. Single-field and compound indexes back the
 * queries made by site, activity, AP, radio and SSID. All members apart from toString are plain
 * accessors. The two stat fields are @Transient, so they live only on the in-memory object.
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
 * The compound index definitions name stored keys as strings: 'apMac', 'isActive', 'site',
 * 'radioId', 'ssid', 'isGuest' and 'isBlock'. Renaming one of those fields changes the stored key,
 * and the index would then no longer cover it. MongoDB can use a compound index for any leading
 * prefix of its keys. For example, site_isActive_apMac_radioId also serves a query on site alone,
 * on site plus isActive, or on site, isActive and apMac.
 */
@Document(collection = "client")
@CompoundIndexes(
		{
				// Serves queries by apMac alone, or by apMac together with isActive.
				@CompoundIndex(name = "apMac_isActive", def = "{'apMac':1, 'isActive':1}"),
				@CompoundIndex(name = "site_isActive_apMac_radioId", def = "{'site':1, 'isActive':1, 'apMac':1, 'radioId':1}"),
				@CompoundIndex(name = "site_isActive_ssid", def = "{'site':1, 'isActive':1, 'ssid':1}"),
				@CompoundIndex(name = "isActive_isGuest_site", def = "{'isActive':1, 'isGuest':1, 'site':1}"),
				@CompoundIndex(name = "isBlock_site",def = "{'isBlock':1, 'site':1}")
		}
)
public class Client {

	@Id
	private String id;
	@Indexed
	private String name;
	@Indexed
	private String mac;
	private String apMac;
	@Indexed
	private String apName;
	@Indexed
	private String ssid;
	@Indexed
	private Integer snr;
	private Integer ccq;
	private Integer rssi;
	// A primitive double, so a new client has rate 0.0 rather than null, and that zero is indexed
	// and stored like any real reading.
	@Indexed
	private double rate;
	@Indexed
	private long download;
	@Indexed
	private long upload;
	@Indexed
	private long duration;//life cycle
	// Boxed, unlike duration, so a client whose times were never set has null here. Arithmetic on
	// these values needs a null check first.
	private Long firstSeen;//life cycle
	private Long lastSeen;//life cycle
	// The field is named isGuest, but its accessors are isGuest() and setGuest(). The bean
	// property is therefore "guest", while the stored key stays "isGuest", the name the compound
	// indexes use. isBlock and isActive follow the same pattern.
	@Indexed
	private boolean isGuest;
	private boolean isBlock;
	private boolean isActive;
	@Indexed
	private Integer radioId;
	private Long authDuration;
	private String ip;
	// Nullable Long here, where Ap uses a primitive long. It is set independently of ip, so the
	// two can disagree.
	@Indexed
	private Long longIp;
	@Indexed
	private String site;
	private String clientType;
	private Long totalTraffic;
	// Not stored. It is dropped on save and null after a load, like scc below.
	@Transient
	private StatLifeClient slc;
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

    public void setClientRateLimitSetting(ClientRateLimitSetting clientRateLimitSetting) {
		this.clientRateLimitSetting = clientRateLimitSetting;
	}

	public ClientRateLimitSetting getClientRateLimitSetting() {
		return clientRateLimitSetting;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public Long getTotalTraffic() {
		return totalTraffic;
	}

	public void setTotalTraffic(Long totalTraffic) {
		this.totalTraffic = totalTraffic;
	}

	// Prints every field by reflection, including slc and scc: their @Transient annotation is not
	// the Java transient modifier that reflectionToString skips.
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	// Declared after the methods but still an ordinary instance field. It is @Transient, so it is
	// not persisted.
	@Transient
	private StatCurrentClient scc;

	public StatCurrentClient getScc() {
		return scc;
	}

	public void setScc(StatCurrentClient scc) {
		this.scc = scc;
	}
}
