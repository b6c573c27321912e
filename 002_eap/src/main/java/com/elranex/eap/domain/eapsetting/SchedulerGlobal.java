/*
 * Global scheduler switch and mode; enable is a primitive that reads as false when absent and is
 * always written, while a null mode is dropped from the JSON.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulerGlobal extends CommonCloneable {
    private boolean enable;
    private Integer mode;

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

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }
}
