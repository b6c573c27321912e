/*
 * One rule binding a scheduler profile to an SSID and band. SchedulerAssocConfig.clone clones each
 * rule, so a copy's ssid can be changed without touching the source rule.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulerAssocRule extends CommonCloneable {
    private String profileName;
    private String ssid;
    private Integer band;
    /**
     * Primitive, so it reads as 0 when absent and is always serialized, while a null band or
     * profileId is left out.
     */
    private int action;
    private Integer profileId;

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Integer getBand() {
        return band;
    }

    public void setBand(Integer band) {
        this.band = band;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public Integer getProfileId() {
        return profileId;
    }

    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
    }
}
