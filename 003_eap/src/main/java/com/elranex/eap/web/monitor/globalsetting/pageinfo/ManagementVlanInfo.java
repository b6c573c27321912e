/*
 * Pairs a management VLAN enable flag with a VLAN id as a mutable bean, and toString prints both.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

public class ManagementVlanInfo {
    /**
     * A primitive boolean, so it defaults to false and can never be null, unlike managementVlanId,
     * which stays null until it is set.
     */
    private boolean managementVlanEnable;
    private Integer managementVlanId;

    public boolean getManagementVlanEnable() {
        return managementVlanEnable;
    }

    public void setManagementVlanEnable(boolean managementVlanEnable) {
        this.managementVlanEnable = managementVlanEnable;
    }

    public Integer getManagementVlanId() {
        return managementVlanId;
    }

    public void setManagementVlanId(Integer managementVlanId) {
        this.managementVlanId = managementVlanId;
    }

    @Override
    public String toString() {
        return "ManagementVlanInfo[" +
                "managementVlanEnable=" + managementVlanEnable +
                ", managementVlanId=" + managementVlanId +
                ']';
    }
}
