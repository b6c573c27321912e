/*
 * Holds a WLAN name, band and wlanId as a mutable bean; only the name is checked, and only when a
 * validator runs.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

import javax.validation.constraints.Pattern;

public class WlanGroupInfo {

    /**
     * Allows 1 to 32 letters, digits, underscores or hyphens: ap_1-x passes, my wlan fails on the
     * space, and a 33-character name fails on length; a null name passes, since Pattern skips
     * null.
     */
    @Pattern(regexp = "^[a-zA-Z0-9_-]{1,32}$",
            message = "Wlan name should be between 1 and 32 characters with the combination of letters, digits, hyphens or underlines.")
    private String name;
    private String band;
    private String wlanId;

    public String getWlanId() {
        return wlanId;
    }

    public void setWlanId(String wlanId) {
        this.wlanId = wlanId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    @Override
    public String toString() {
        return "WlanGroupInfo{" +
                "name='" + name + '\'' +
                ", band='" + band + '\'' +
                ", wlanId='" + wlanId + '\'' +
                '}';
    }
}
