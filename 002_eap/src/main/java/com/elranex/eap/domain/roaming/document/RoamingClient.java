package com.elranex.eap.domain.roaming.document;

import com.elranex.eap.domain.roaming.bean.RoamingRelatedAp;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A client seen probing on an SSID, with the APs that reported it.
 * Saved in the roamingClient collection, one document per client MAC and SSID.
 */
@Document(collection = "roamingClient")
public class RoamingClient {
    /**
     * No index or unique rule is declared here, so nothing in this mapping enforces one document
     * per client MAC and SSID.
     */
    @Id
    private String id;
    private String clientMac;
    private String ssid;
    /**
     * Null for an object made with the no-argument constructor until setApList is called; only the
     * two-argument constructor starts it as an empty list.
     */
    private List<RoamingRelatedAp> apList;

    public RoamingClient() {
    }

    /**
     * A new client starts with an empty AP list.
     */
    public RoamingClient(String clientMac, String ssid) {
        this.clientMac = clientMac;
        this.ssid = ssid;
        this.apList = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public List<RoamingRelatedAp> getApList() {
        return apList;
    }

    public void setApList(List<RoamingRelatedAp> apList) {
        this.apList = apList;
    }
}
