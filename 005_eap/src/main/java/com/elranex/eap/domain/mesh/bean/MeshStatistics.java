/*
 * Carries one AP's mesh view: scan and link status, uplink details, a grid of child APs and a few
 * flags. transScanStatus converts the MeshScanStatus ordinal into the code scheme noted on
 * scanStatus, folding SCANNING and HAlF into a single scanning code.
 */
package com.elranex.eap.domain.mesh.bean;

import com.elranex.eap.domain.mesh.pojo.ChildAP;
import com.elranex.eap.domain.ui.Grid;

public class MeshStatistics {
    private Integer scanStatus; //0: init, 1: scanning, 2: complete, 3: fail
    private Integer linkStatus;
    private UplinkInfo uplinkInfo;
    /**
     * Package-private, unlike the other fields; code outside the package reaches it through
     * getChildGrid and setChildGrid.
     */
    Grid<ChildAP> childGrid;

    private Integer status;
    private boolean wirelessLinked;
    private Integer managedMark;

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

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public boolean isWirelessLinked() {
        return wirelessLinked;
    }

    public void setWirelessLinked(boolean wirelessLinked) {
        this.wirelessLinked = wirelessLinked;
    }

    public Integer getManagedMark() {
        return managedMark;
    }

    public void setManagedMark(Integer managedMark) {
        this.managedMark = managedMark;
    }

    /**
     * Calls MeshScanStatus.getStatus, so as a side effect it can reset a stale scan state to INIT.
     * For example, HAlF has ordinal 2 but yields 1, COMPLETE (ordinal 4) yields 2, FAIL (ordinal
     * 3) yields 3, and INIT or any other value yields 0.
     */
    public static int transScanStatus(String mac) {
        int status = MeshScanStatus.getStatus(mac);
        if (status == MeshScanStatus.Status.SCANNING.ordinal() || status == MeshScanStatus.Status.HAlF.ordinal()) {
            return 1;
        } else if (status == MeshScanStatus.Status.COMPLETE.ordinal()) {
            return 2;
        } else if (status == MeshScanStatus.Status.FAIL.ordinal()) {
            return 3;
        } else {
            return 0;
        }
    }

}
