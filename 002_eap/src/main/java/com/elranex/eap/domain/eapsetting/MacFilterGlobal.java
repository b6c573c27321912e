/*
 * Global MAC filter on/off switch; the primitive flag reads as false when absent, is always
 * serialized, and is copied as-is by the shallow clone.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MacFilterGlobal extends CommonCloneable {
    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    /**
     * Same field as isEnable.
     */
    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
