/*
 * Holds one access point's current statistics as a document in the MongoDB collection
 * statcurrentap, mapped by Spring Data: CPU and memory usage, traffic totals split into wired,
 * 2.4G and 5G links, uptime and client count. The type computes nothing itself; every persisted
 * value is set and read through plain accessors. The three @Transient fields, apName,
 * clientPercent and trafficPercent, are never written to the database, so after a load they read
 * as null or 0.0 until a caller sets them.
 */
package com.elranex.eap.domain.eap;

import com.elranex.eap.domain.eap.bean.EapTrafficStats;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "statcurrentap")
public class StatCurrentAp {

	@Id
	private String id;

	private String apMac;

	/**
	 * Boxed Integer and Long fields stay null when the stored document lacks them, so code that
	 * unboxes them, such as adding download to upload, throws NullPointerException on such
	 * records.
	 */
	private Integer cpuRate;
	private Integer memoryRate;
	private Long download;
	private Long upload;

	private Long totalTraffic;
	private Long uptime;

	private EapTrafficStats lanTraffic;//有线流量
	private EapTrafficStats radioTraffic;//无线2.4G上下行流量
	private EapTrafficStats radioTraffic5g;//无线5G上下行流量
	/**
	 * A primitive, so a missing count reads as 0 rather than null.
	 */
	private int clientNum;//客户端数目

	private Integer cpuRate0;
	private Integer cpuRate1;

	@Transient
	private String apName;
	@Transient
	private double clientPercent;
	@Transient
	private double trafficPercent;
	/**
	 * Indexed so lookups of all access points in one site can use a MongoDB index instead of
	 * scanning the collection.
	 */
	@Indexed
	private String site;
	private double lanRate;
	/**
	 * Unlike the boxed totals above, these per-band counters are primitives and default to 0 when
	 * absent.
	 */
	private long download2g;//无线2.4G下行流量
	private long upload2g;//无线2.4G上行流量
	private long download5g;//无线5G下行流量
	private long upload5g;//无线5G上行流量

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

	public Long getUptime() {
		return uptime;
	}

	public void setUptime(Long uptime) {
		this.uptime = uptime;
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

	public double getLanRate() {
		return lanRate;
	}

	public void setLanRate(double lanRate) {
		this.lanRate = lanRate;
	}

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

	/**
	 * Lists the persisted counters only; uptime, site, cpuRate0, cpuRate1 and the transient fields
	 * are left out, so log lines built from it do not show them.
	 */
	@Override
	public String toString() {
		return "StatCurrentAp [id=" + id + ", apMac="
				+ apMac + ", cpuRate=" + cpuRate
				+ ", memoryRate=" + memoryRate + ", download=" + download
				+ ", upload=" + upload + ", totalTraffic=" + totalTraffic
				+  ", lanTraffic=" + lanTraffic
				+ ", radioTraffic=" + radioTraffic
				+ ", radioTraffic5g=" + radioTraffic5g + ", clientNum="
				+ clientNum  + ", lanRate="
				+ lanRate  + ", upload2g="
				+ upload2g  + ", download2g="
				+ download2g  + ", upload5g="
				+ upload5g + "download5g="
				+ download5g+ "]";
	}
}
