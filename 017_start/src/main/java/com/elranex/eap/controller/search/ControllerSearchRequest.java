package com.elranex.eap.controller.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Search request that a starting controller broadcasts (request_type 1) to find a controller
 * already running on the LAN; ip is the sender's address, where the answer is sent back.
 */
@JsonInclude(Include.NON_NULL)
public class ControllerSearchRequest {

    /**
     * 1 for this controller-to-controller search; app requests use 2.
     */
    @JsonProperty("request_type")
    private Integer requestType;
    /**
     * The answer is sent to this address, which is whatever the sender put in its request.
     */
    @JsonProperty("ip")
    private String ip;

    @JsonProperty("request_type")
    public Integer getRequestType() {
        return requestType;
    }

    @JsonProperty("request_type")
    public void setRequestType(Integer requestType) {
        this.requestType = requestType;
    }

    @JsonProperty("ip")
    public String getIp() {
        return ip;
    }

    @JsonProperty("ip")
    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
