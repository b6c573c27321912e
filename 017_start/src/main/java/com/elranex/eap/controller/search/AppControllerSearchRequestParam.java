package com.elranex.eap.controller.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One protocol version an app offers in its search request, with the app's RSA public key (PEM)
 * for that version.
 */
@JsonInclude(Include.NON_NULL)
public class AppControllerSearchRequestParam {

    /**
     * Integer, so a missing version stays null and NON_NULL leaves it out when the object is
     * written.
     */
    @JsonProperty("version")
    private Integer version;
    @JsonProperty("key")
    private String key;

    @JsonProperty("version")
    public Integer getVersion() {
        return version;
    }

    @JsonProperty("version")
    public void setVersion(Integer version) {
        this.version = version;
    }

    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("key")
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The output includes the full key text.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
