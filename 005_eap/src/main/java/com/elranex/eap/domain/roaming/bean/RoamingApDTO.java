/*
 * An in-memory roaming entry for one BSSID, holding the MAC of the owning AP, its related APs and
 * a neighbor-state code from RoamingConsts. RoamingApDTORecord caches these entries by bssid and
 * searches them by MAC.
 */
package com.elranex.eap.domain.roaming.bean;

import com.elranex.eap.domain.roaming.RoamingConsts;

import java.util.ArrayList;
import java.util.List;

public class RoamingApDTO {
    private String mac;
    private String bssid;
    private List<RoamingRelatedApDTO> apList;
    //用来记录是否重新获取过邻居节点信息
    //0：正常 1：即将视作失联 2：已经视作失联
    private int regetNeighbor;

    public RoamingApDTO() {
    }

    /**
     * Starts with an empty mutable list and the NORMAL state. The no-arg constructor leaves apList
     * null and the state at 0, so code that iterates apList must check for null.
     */
    public RoamingApDTO(String mac, String bssid) {
        this.setMac(mac);
        this.setBssid(bssid);
        this.setApList(new ArrayList<>());
        this.setRegetNeighbor(RoamingConsts.AP_NEIGHBOR_NORMAL);
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public List<RoamingRelatedApDTO> getApList() {
        return apList;
    }

    public void setApList(List<RoamingRelatedApDTO> apList) {
        this.apList = apList;
    }

    public int getRegetNeighbor() {
        return regetNeighbor;
    }

    public void setRegetNeighbor(int regetNeighbor) {
        this.regetNeighbor = regetNeighbor;
    }
}
