/*
 * Stores one time bucket of site statistics in the MongoDB collection stathourly: the peak client
 * count and the traffic volume, stamped by daytime and tagged with a site. The daytime index is
 * descending, which fits queries that read the newest buckets first.
 */
package com.elranex.eap.domain.eap;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.IndexDirection;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "stathourly")
public class StatRAHourly {
	@Id
	private String id;
	/**
	 * 最大连接数
	 */
	private int maxClients;
	/**
	 * 流量数
	 */
	private long traffic;
	/**
	 * 时间
	 */
	@Indexed(direction = IndexDirection.DESCENDING)
	private long daytime;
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

	public int getMaxClients() {
		return maxClients;
	}

	public void setMaxClients(int maxClients) {
		this.maxClients = maxClients;
	}

	public long getTraffic() {
		return traffic;
	}

	public void setTraffic(long traffic) {
		this.traffic = traffic;
	}

	public long getDaytime() {
		return daytime;
	}

	public void setDaytime(long daytime) {
		this.daytime = daytime;
	}

	public StatRAHourly() {
	}

	@Override
	public String toString() {
		return "StatRAHourly [maxClients=" + maxClients + ", traffic=" + traffic + ", daytime=" + daytime + "]";
	}

	/**
	 * Leaves id and site unset. A null id lets MongoDB assign one on insert, and a null site
	 * matches no query that filters by a site value.
	 */
	public StatRAHourly(int maxClients, long traffic, long daytime) {
		this.maxClients = maxClients;
		this.traffic = traffic;
		this.daytime = daytime;
	}
}
