package com.elranex.eap.domain.message.body;

import com.elranex.eap.domain.message.MessageBody;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of a PRE_ADOPT_REQEUST message sent to a pending device over UDP: the device mac and the
 * controller address the device is to connect to.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreAdoptRequestBody implements MessageBody {

    /**
     * Fields still null are left out of the JSON, and unknown keys in an incoming body are ignored
     * instead of failing the parse.
     */
    private String mac;

    /** controller ip */
    private String ip;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
