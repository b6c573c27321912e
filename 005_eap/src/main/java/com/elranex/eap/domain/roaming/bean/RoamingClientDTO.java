package com.elranex.eap.domain.roaming.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A client seen probing on an SSID, with the APs that reported it (at most a fixed number,
 * kept by the roaming service), as held in RoamingClientDTORecord.
 */
public class RoamingClientDTO {
    private String clientMac;
    private String ssid;
    private List<RoamingRelatedApDTO> apList;

    /**
     * Leaves apList null. Only the two-argument constructor creates an empty list.
     */
    public RoamingClientDTO() {
    }

    /**
     * A new client starts with an empty AP list.
     */
    public RoamingClientDTO(String clientMac, String ssid) {
        this.clientMac = clientMac;
        this.ssid = ssid;
        this.apList = new ArrayList<>();
    }

    public String getClientMac() {
        return clientMac;
    }

    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Returns the field itself, not a copy, so changes made through it change this client.
     */
    public List<RoamingRelatedApDTO> getApList() {
        return apList;
    }

    public void setApList(List<RoamingRelatedApDTO> apList) {
        this.apList = apList;
    }
}
