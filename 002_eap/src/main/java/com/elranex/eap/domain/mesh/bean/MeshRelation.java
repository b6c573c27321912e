/*
 * Carries one AP's place in the mesh tree as plain data: its MAC, its parent's MAC, hop count,
 * child MACs and an integer status.
 */
package com.elranex.eap.domain.mesh.bean;

import java.util.Set;

public class MeshRelation {

    private String mac;
    private String parentMac;
    private Integer hop;
    private Set<String> childApMacs;
    /**
     * Capitalized field name, but the getStatus and setStatus pair still gives bean and JSON tools
     * a property named status.
     */
    private Integer Status;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getParentMac() {
        return parentMac;
    }

    public void setParentMac(String parentMac) {
        this.parentMac = parentMac;
    }

    public Integer getHop() {
        return hop;
    }

    public void setHop(Integer hop) {
        this.hop = hop;
    }

    public Set<String> getChildApMacs() {
        return childApMacs;
    }

    public void setChildApMacs(Set<String> childApMacs) {
        this.childApMacs = childApMacs;
    }

    public Integer getStatus() {
        return Status;
    }

    public void setStatus(Integer status) {
        Status = status;
    }

}
