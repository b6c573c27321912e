/*
 * Bundles per-AP mesh data: an Ap value, scan and link status as integers, an UplinkInfo and a
 * Grid of ChildAP entries, with getters and setters and no other logic.
 */
package com.elranex.eap.domain.mesh.bean;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.mesh.pojo.ChildAP;
import com.elranex.eap.domain.ui.Grid;

public class MeshStatistics {

    private Ap ap;

    private Integer scanStatus;

    private Integer linkStatus;

    private UplinkInfo uplinkInfo;

    /**
     * Has no access modifier, so code in the same package can read and write it directly, without
     * going through the setter.
     */
    Grid<ChildAP> childGrid;

    public Ap getAp() {
        return ap;
    }

    public void setAp(Ap ap) {
        this.ap = ap;
    }

    public Integer getScanStatus() {
        return scanStatus;
    }

    public void setScanStatus(Integer scanStatus) {
        this.scanStatus = scanStatus;
    }

    public Integer getLinkStatus() {
        return linkStatus;
    }

    public void setLinkStatus(Integer linkStatus) {
        this.linkStatus = linkStatus;
    }

    public UplinkInfo getUplinkInfo() {
        return uplinkInfo;
    }

    public void setUplinkInfo(UplinkInfo uplinkInfo) {
        this.uplinkInfo = uplinkInfo;
    }

    public Grid<ChildAP> getChildGrid() {
        return childGrid;
    }

    public void setChildGrid(Grid<ChildAP> childGrid) {
        this.childGrid = childGrid;
    }

}
