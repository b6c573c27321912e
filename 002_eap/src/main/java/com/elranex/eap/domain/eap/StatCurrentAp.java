/*
 * Holds one snapshot of access point statistics in the "statcurrentap" collection: CPU and memory
 * load, byte counters both in total and per band, traffic breakdowns and the client count. Only
 * site is indexed, so queries by apMac alone don't use an index. The apName, clientPercent and
 * trafficPercent fields are transient, and callers fill them for display after loading. The class
 * does no calculation itself, so any derived values, such as totals and percentages, depend on
 * whoever calls the setters.
 */
package com.elranex.eap.domain.eap;

import com.elranex.eap.domain.eap.bean.EapTrafficStats;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Statistic data collected from ap.
 * 
 */
@Document(collection = "statcurrentap")
public class StatCurrentAp {
	/**
	 * Mapped to _id, and left null on a new object so that Spring Data assigns one on insert.
	 */
	@Id
	private String id;
	private String apMac;
	private Integer cpuRate;
	private Integer memoryRate;
	/**
	 * These counters are boxed and null when unset, and totalTraffic is set on its own, so nothing
	 * here keeps it equal to download plus upload.
	 */
	private Long download;
	private Long upload;
	private Long totalTraffic;

	/**
	 * Stored as embedded sub-documents, and null when not set.
	 */
	private EapTrafficStats lanTraffic;
	private EapTrafficStats radioTraffic;
	private EapTrafficStats radioTraffic5g;

	/**
	 * A primitive, so it reads as 0 when absent from the stored document.
	 */
	private int clientNum;
	
	/**
	 * Kept beside cpuRate and set independently, and none of the three is derived from the others
	 * here.
	 */
	private Integer cpuRate0;
	private Integer cpuRate1;
	

	/**
	 * Not persisted, so it is null after every load until a caller sets it.
	 */
	@Transient
	private String apName;
	/**
	 * Not stored and not computed here, so it stays 0.0 unless the caller sets it after loading.
	 */
	@Transient
	private double clientPercent;
	
	@Transient
	private double trafficPercent;

	/**
	 * The only indexed field in this class, used to narrow queries to one site.
	 */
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

	public String getApMac() {
		return apMac;
	}

	public void setApMac(String apMac) {
		this.apMac = apMac;
	}

	public EapTrafficStats getLanTraffic() {
		return lanTraffic;
	}

	public void setLanTraffic(EapTrafficStats lanTraffic) {
		this.lanTraffic = lanTraffic;
	}

	public EapTrafficStats getRadioTraffic() {
		return radioTraffic;
	}

	public void setRadioTraffic(EapTrafficStats radioTraffic) {
		this.radioTraffic = radioTraffic;
	}

	public void setRadioTraffic5g(EapTrafficStats radioTraffic5g) {
		this.radioTraffic5g = radioTraffic5g;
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

	public int getClientNum() {
		return clientNum;
	}

	public void setClientNum(int clientNum) {
		this.clientNum = clientNum;
	}

	public Integer getCpuRate() {
		return cpuRate;
	}

	public void setCpuRate(Integer cpuRate) {
		this.cpuRate = cpuRate;
	}

	public Integer getMemoryRate() {
		return memoryRate;
	}

	public void setMemoryRate(Integer memoryRate) {
		this.memoryRate = memoryRate;
	}

	public Long getTotalTraffic() {
		return totalTraffic;
	}

	public void setTotalTraffic(Long totalTraffic) {
		this.totalTraffic = totalTraffic;
	}

	public EapTrafficStats getRadioTraffic5g() {
		return radioTraffic5g;
	}

	public String getApName() {
		return apName;
	}

	public void setApName(String apName) {
		this.apName = apName;
	}

	public double getClientPercent() {
		return clientPercent;
	}

	public void setClientPercent(double clientPercent) {
		this.clientPercent = clientPercent;
	}

	public double getTrafficPercent() {
		return trafficPercent;
	}

	public void setTrafficPercent(double trafficPercent) {
		this.trafficPercent = trafficPercent;
	}

	public Integer getCpuRate0() {
		return cpuRate0;
	}

	public void setCpuRate0(Integer cpuRate0) {
		this.cpuRate0 = cpuRate0;
	}

	public Integer getCpuRate1() {
		return cpuRate1;
	}

	public void setCpuRate1(Integer cpuRate1) {
		this.cpuRate1 = cpuRate1;
	}

	/**
	 * A stored primitive, so it reads as 0.0 when absent from the document.
	 */
	private double lanRate;

	public double getLanRate() {
		return lanRate;
	}

	public void setLanRate(double lanRate) {
		this.lanRate = lanRate;
	}

	/**
	 * These per-band counters are primitive long, unlike the boxed download and upload, so a
	 * document that lacks them loads as 0 rather than null.
	 */
	private long download2g;

	private long upload2g;

	private long download5g;

	private long upload5g;

	public long getDownload2g() {
		return download2g;
	}

	public void setDownload2g(long download2g) {
		this.download2g = download2g;
	}

	public long getUpload2g() {
		return upload2g;
	}

	public void setUpload2g(long upload2g) {
		this.upload2g = upload2g;
	}

	public long getDownload5g() {
		return download5g;
	}

	public void setDownload5g(long download5g) {
		this.download5g = download5g;
	}

	public long getUpload5g() {
		return upload5g;
	}

	public void setUpload5g(long upload5g) {
		this.upload5g = upload5g;
	}

	@Override
	public String toString() {
		// Built by hand rather than by reflection, so cpuRate0, cpuRate1, site, apName,
		// clientPercent and trafficPercent are left out, and any new field shows up only if it is
		// added here.
		return "StatCurrentAp [id=" + id + ", apMac=" + apMac + ", cpuRate="
				+ cpuRate + ", memoryRate=" + memoryRate + ", download="
				+ download + ", upload=" + upload + ", totalTraffic="
				+ totalTraffic + ", lanTraffic=" + lanTraffic
				+ ", radioTraffic=" + radioTraffic + ", radioTraffic5g="
				+ radioTraffic5g + ", clientNum=" + clientNum + ", lanRate="
				+ lanRate + ", upload2g=" + upload2g + ", download2g="
				+ download2g + ", upload5g=" + upload5g + "download5g="
				+ download5g + "]";
	}
}
