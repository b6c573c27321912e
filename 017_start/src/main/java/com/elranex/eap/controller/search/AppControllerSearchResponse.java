package com.elranex.eap.controller.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Answer to an app search: key is the AES key and IV sealed with the app's RSA key, load the
 * AES-encrypted {@link AppControllerSearchResponseLoad}, both Base64.
 */
@JsonInclude(Include.NON_NULL)
public class AppControllerSearchResponse {

    /**
     * NON_NULL leaves out any field that is still null.
     */
    @JsonProperty("version")
    private Integer version;
    /**
     * Both key and load are Base64 text. load can be read only after key is unsealed with the
     * app's private RSA key.
     */
    @JsonProperty("key")
    private String key;
    @JsonProperty("load")
    private String load;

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

    @JsonProperty("load")
    public String getLoad() {
        return load;
    }

    @JsonProperty("load")
    public void setLoad(String load) {
        this.load = load;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
