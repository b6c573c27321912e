/*
 * Holds the 5G DFS channel time settings as a list that Jackson reads and writes under the JSON
 * key meshDfsModels.
 */
package com.elranex.eap.domain.mesh.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(Include.NON_NULL)
public class DfsChannelTimeConf
{

	/**
	 * 5G DFS信道时间配置项
	 */
	@JsonProperty("meshDfsModels")
	private List<DfsChannelTime> dfsChannelTimes = new ArrayList<>();

	public List<DfsChannelTime> getDfsChannelTimes()
	{
		return dfsChannelTimes;
	}

	/**
	 * Passing null drops the key from JSON output under NON_NULL, while the default empty list is
	 * written as [].
	 */
	public void setDfsChannelTimes(List<DfsChannelTime> dfsChannelTimes)
	{
		this.dfsChannelTimes = dfsChannelTimes;
	}
}
