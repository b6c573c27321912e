/*
 * One rule binding a scheduler profile to an AP by MAC and name. Because it holds only Strings,
 * boxed numbers and an int, its inherited shallow clone gives a fully separate copy.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulerAssocApRule extends CommonCloneable {
    private String profileName;
    private String mac;
    private String apName;
    /**
     * Primitive, so an action absent from the input reads as 0 and is always written, while a null
     * profileId is omitted.
     */
    private int action;
    private Integer profileId;

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getApName() {
        return apName;
    }

    public void setApName(String apName) {
        this.apName = apName;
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
