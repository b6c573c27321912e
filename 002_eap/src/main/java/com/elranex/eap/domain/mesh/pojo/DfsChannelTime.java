package com.elranex.eap.domain.mesh.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One entry of the 5 GHz DFS channel time list (meshDfsModels) of DfsChannelTimeConf. No caller
 * reads or sets an entry's values, so none are kept; unknown JSON fields are ignored.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DfsChannelTime {
}
