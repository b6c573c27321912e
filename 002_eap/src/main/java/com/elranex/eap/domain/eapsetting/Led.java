/*
 * LED settings that are cloned per AP; the inherited shallow clone is enough because both fields
 * hold immutable Boolean and String values.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Led extends CommonCloneable {
    /**
     * Boxed, so an unset locate flag is omitted from the JSON rather than sent as false.
     */
    private Boolean locate;
    private String enable;

    public Boolean getLocate() {
        return locate;
    }

    public void setLocate(Boolean locate) {
        this.locate = locate;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }
}
