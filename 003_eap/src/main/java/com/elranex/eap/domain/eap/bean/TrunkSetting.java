/*
 * Holds an AP's link aggregation switch and mode, with no document mapping of its own.
 */
package com.elranex.eap.domain.eap.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Link aggregation setting of an AP.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrunkSetting {
    private boolean enable;
    private Integer mode;

    /**
     * isEnable and getEnable both return the same field; mode is a boxed Integer that stays null
     * until set.
     */
    public boolean isEnable() {
        return enable;
    }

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
