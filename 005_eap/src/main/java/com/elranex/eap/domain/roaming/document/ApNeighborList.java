/*
 * A MongoDB document in collection "roamingAp" holding one BSSID's neighbor list, with bssid
 * indexed. In JSON only bssid, apList and any unknown properties appear; id, mac, changed and
 * regetNeighbor are ignored. clone copies the neighbor list and each of its entries so that a copy
 * can be changed on its own.
 */
package com.elranex.eap.domain.roaming.document;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elranex.eap.domain.eapsetting.CommonCloneable;
import com.elranex.eap.domain.roaming.RoamingConsts;
import com.elranex.eap.domain.roaming.bean.RoamingRelatedAp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "roamingAp")
public class ApNeighborList extends CommonCloneable {
    @Id
    @JsonIgnore
    private String id;
    @JsonIgnore
    private String mac;
    @Indexed
    private String bssid;
    private List<RoamingRelatedAp> apList;
    /**
     * Neither persisted nor serialized, so a document loaded from MongoDB or JSON has false here,
     * while the two-argument constructor sets true.
     */
    @JsonIgnore
    @Transient
    private boolean changed;
    //用来记录是否重新获取过邻居节点信息
    //0：正常 1：即将视作失联 2：已经视作失联
    @JsonIgnore
    private int regetNeighbor;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    public ApNeighborList() {
    }

    public ApNeighborList(String mac, String bssid) {
        this.setMac(mac);
        this.setBssid(bssid);
        this.setApList(new ArrayList<>());
        this.setChanged(true);
        this.setRegetNeighbor(RoamingConsts.AP_NEIGHBOR_NORMAL);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public List<RoamingRelatedAp> getApList() {
        return apList;
    }

    public void setApList(List<RoamingRelatedAp> apList) {
        this.apList = apList;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public int getRegetNeighbor() {
        return regetNeighbor;
    }

    public void setRegetNeighbor(int regetNeighbor) {
        this.regetNeighbor = regetNeighbor;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperties(String name, Object value) {
        // A repeated name overwrites the earlier value.
        this.additionalProperties.put(name, value);
    }

    @Override
    public Object clone() {
        ApNeighborList clone = (ApNeighborList) super.clone();
        // Builds a new list of cloned neighbors, so changes to the clone's apList or its entries
        // do not reach this object.
        List<RoamingRelatedAp> apList = clone.getApList();
        // A null apList, as left by the no-arg constructor, stays null in the clone.
        if (apList != null) {
            List<RoamingRelatedAp> clonedApList = new ArrayList<>(apList.size());
            for (RoamingRelatedAp ap : apList) {
                clonedApList.add((RoamingRelatedAp) ap.clone());
            }
            clone.setApList(clonedApList);
        }
        return clone;
    }

}
