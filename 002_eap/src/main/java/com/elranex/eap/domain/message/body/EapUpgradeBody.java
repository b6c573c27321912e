package com.elranex.eap.domain.message.body;

import com.elranex.eap.domain.message.MessageBody;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of an UPGRADE_REQUEST message: the size of the firmware file and the port of the upgrade
 * server the device fetches it from.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EapUpgradeBody implements MessageBody {

    /** firmware file length in bytes */
    private int length;

    /** upgrade server port */
    private int port;

    /**
     * length and port are ints, so they are never null: NON_NULL never drops them, and an unset
     * value is sent as 0.
     */
    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
