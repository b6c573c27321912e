/*
 * Persists per-device mesh statistics in the MongoDB collection statMeshInfo, one document per
 * MAC. It stores the model, uplink details, candidate parent APs, update time, status and the
 * tryParent/tryTime pair. The fields hops, apRate and lanRate are working values that exist only
 * on the Java object. Access is through plain getters and setters with no logic.
 */
package com.elranex.eap.domain.mesh.document;

import com.elranex.eap.domain.mesh.bean.CandidateParentApInfo;
import com.elranex.eap.domain.mesh.bean.UplinkInfo;

import java.util.Date;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "statMeshInfo")
public class StatMeshInfo 
{
	@Id
	private String id;

	/**
	 * Unique index: once it exists, inserting a second document with the same mac fails with a
	 * duplicate-key error, so changes for a known MAC must update the existing document instead of
	 * inserting a new one.
	 */
	@Indexed(unique = true)
	private String mac; 
	
	private String model;
	
	private String modelVersion;
	
	private UplinkInfo uplinkInfo;
	
	private List<CandidateParentApInfo> candidateParentAps;

	private Date updateTime;
	
	/**
	 * New instances start with status 0 rather than null.
	 */
	private Integer status = 0;
	
	/**
	 * Transient fields are neither written to nor read from MongoDB, so on a loaded document hops,
	 * apRate and lanRate hold 0 until a caller sets them.
	 */
	@Transient
	private int hops;
	
	@Transient
	private double apRate;
	
	@Transient
	private double lanRate;
	
	private String tryParent;
	
	private Date tryTime;


	public String getId() {
		return id;
	}

	public String getMac() {
		return mac;
	}

	public String getModel() {
		return model;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public UplinkInfo getUplinkInfo() {
		return uplinkInfo;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this document's state.
	 */
	public List<CandidateParentApInfo> getCandidateParentAps() {
		return candidateParentAps;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public void setUplinkInfo(UplinkInfo uplinkInfo) {
		this.uplinkInfo = uplinkInfo;
	}

	public void setCandidateParentAps(List<CandidateParentApInfo> candidateParentAps) {
		this.candidateParentAps = candidateParentAps;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public int getHops() {
		return hops;
	}

	public void setHops(int hops) {
		this.hops = hops;
	}

	public double getApRate() {
		return apRate;
	}

	public void setApRate(double apRate) {
		this.apRate = apRate;
	}

	public double getLanRate() {
		return lanRate;
	}

	public void setLanRate(double lanRate) {
		this.lanRate = lanRate;
	}

	public String getTryParent() {
		return tryParent;
	}

	public void setTryParent(String tryParent) {
		this.tryParent = tryParent;
	}


	public Date getTryTime() {
		return tryTime;
	}

	public void setTryTime(Date tryTime) {
		this.tryTime = tryTime;
	}	
	
	
}
