/*
 * Carries a URL free-authentication policy with operation, id, name and oldName. All fields are
 * nullable, so a message carries only those that are set. PortalFreePolicyConfig.clone copies only
 * its list, so clones share these policy objects.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A free-authentication policy by URL, as sent to the APs.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class URLPortalFreePolicy extends CommonCloneable {
    private Integer operation;
    private Integer id;
    private String name;
    /**
     * Sits beside name; null drops it from the output.
     */
    private String oldName;
    private String url;
    private Boolean enable;
    private Integer type;

    public Integer getOperation() {
        return operation;
    }

    public void setOperation(Integer operation) {
        this.operation = operation;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the Boolean itself, possibly null, same as getEnable; unboxing a null value into a
     * boolean throws NullPointerException.
     */
    public Boolean isEnable() {
        return enable;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
