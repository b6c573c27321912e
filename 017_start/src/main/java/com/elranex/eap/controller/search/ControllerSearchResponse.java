/*
 * A Jackson bean for a JSON object with four keys. NON_NULL drops the three Integer fields when
 * unset, but requestResult is a primitive boolean, so it is always written and is false unless
 * set.
 */
package com.elranex.eap.controller.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Answer of a running controller to a {@link ControllerSearchRequest}: whether it answers, the
 * request type it answers and its web ports.
 */
@JsonInclude(Include.NON_NULL)
public class ControllerSearchResponse {

    @JsonProperty("request_result")
    private boolean requestResult;
    @JsonProperty("request_type")
    private Integer requestType;
    @JsonProperty("controller_port")
    private Integer controllerPort;
    @JsonProperty("controller_port_https")
    private Integer controllerPortHttps;

    @JsonProperty("request_result")
    public boolean getRequestResult() {
        return requestResult;
    }

    @JsonProperty("request_result")
    public void setRequestResult(boolean requestResult) {
        this.requestResult = requestResult;
    }

    @JsonProperty("request_type")
    public Integer getRequestType() {
        return requestType;
    }

    @JsonProperty("request_type")
    public void setRequestType(Integer requestType) {
        this.requestType = requestType;
    }

    @JsonProperty("controller_port")
    public Integer getControllerPort() {
        return controllerPort;
    }

    @JsonProperty("controller_port")
    public void setControllerPort(Integer controllerPort) {
        this.controllerPort = controllerPort;
    }

    @JsonProperty("controller_port_https")
    public Integer getControllerPortHttps() {
        return controllerPortHttps;
    }

    @JsonProperty("controller_port_https")
    public void setControllerPortHttps(Integer controllerPortHttps) {
        this.controllerPortHttps = controllerPortHttps;
    }

    @Override
    public String toString() {
        // Prints all four fields, nulls included.
        return ToStringBuilder.reflectionToString(this);
    }
}
