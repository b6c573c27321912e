/*
 * Pairs a lanPort string with a nullable poeOutEnable flag for JSON, written in that order with
 * null fields dropped.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.apache.commons.lang.builder.ToStringBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"lanPort","poeOutEnable"})
public class LanPortSettingsConfig {
    @JsonProperty("lanPort")
    private String lanPort;
    @JsonProperty("poeOutEnable")
    private Boolean poeOutEnable;
    public String getLanPort(){
        return lanPort;
    }
    public void setLanPort(String lanPort){
        this.lanPort = lanPort;
    }

    public Boolean getPoeOutEnable(){
        return poeOutEnable;
    }
    public void setPoeOutEnable(Boolean poeOutEnable){
        this.poeOutEnable = poeOutEnable;
    }

    @Override
    public String toString() {
        // Lists both fields by reflection, printing null for unset ones. There is no equals or
        // hashCode, so instances compare by identity.
        return ToStringBuilder.reflectionToString(this);
    }
}
