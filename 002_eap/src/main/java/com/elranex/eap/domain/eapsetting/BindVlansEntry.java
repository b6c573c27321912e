/*
 * Holds one lanPort string together with a nullable localVlanEnable flag and localVlanId for
 * Jackson mapping. The fields are written in the order lanPort, localVlanEnable, localVlanId, and
 * any field left null is dropped from the JSON. The getters carry no annotations of their own, but
 * Jackson pairs them with the fields by name.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"lanPort","localVlanEnable","localVlanId"})
public class BindVlansEntry {
    @JsonProperty("lanPort")
    private String lanPort;
    @JsonProperty("localVlanEnable")
    private Boolean localVlanEnable;
    @JsonProperty("localVlanId")
    private Integer localVlanId;

    public String getLanPort(){
        return lanPort;
    }
    public void setLanPort(String lanPort){
        this.lanPort = lanPort;
    }

    public Boolean getLocalVlanEnable(){
        return localVlanEnable;
    }
    public void setLocalVlanEnable(Boolean localVlanEnable){
        this.localVlanEnable = localVlanEnable;
    }

    public Integer getLocalVlanId(){
        return localVlanId;
    }
    public void setLocalVlanId(Integer localVlanId) {
        this.localVlanId = localVlanId;
    }

    @Override
    public String toString(){
        // The labels differ from the JSON keys and run port, id, enable; an unset field prints as
        // the text null.
        return "lanport: " + lanPort + " vlanId: " + localVlanId + " enable: " + localVlanEnable;
    }
}
