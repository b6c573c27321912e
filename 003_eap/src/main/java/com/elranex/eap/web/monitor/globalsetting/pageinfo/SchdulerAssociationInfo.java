/*
 * Holds a String id, an Integer profileId and a Boolean schedulerAction. These are the same three
 * properties as SchdulerAssociationApInfo, without its index, mac and name, and each is null until
 * set.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

public class SchdulerAssociationInfo {

    private String id;
    private Integer profileId;
    private Boolean schedulerAction;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getProfileId() {
        return profileId;
    }

    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
    }

    public Boolean getSchedulerAction() {
        return schedulerAction;
    }

    public void setSchedulerAction(Boolean schedulerAction) {
        this.schedulerAction = schedulerAction;
    }
}
