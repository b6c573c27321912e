/*
 * Holds one row that links a String id, a mac text and a name to a profileId and a schedulerAction
 * flag. Fields are stored as passed.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

public class SchdulerAssociationApInfo {

    /**
     * id, profileId and schedulerAction have the same names and types as in
     * SchdulerAssociationInfo, so their values copy across one to one. This class adds index, mac
     * and name.
     */
    private String id;
    private Integer index;
    private String mac;
    private String name;
    private Integer profileId;
    /**
     * schedulerAction is a Boolean, so it may be null as well as true or false.
     */
    private Boolean schedulerAction;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
