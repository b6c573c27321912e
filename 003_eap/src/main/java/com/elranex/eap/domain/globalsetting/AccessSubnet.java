package com.elranex.eap.domain.globalsetting;

import com.elranex.eap.domain.globalsetting.bean.Subnet;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An access control subnet as stored before subnet groups; read once to build the default group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "accessSubnet")
public class AccessSubnet {
    @Id
    private String id;
    /** true for a denied subnet, false for an allowed one */
    private boolean deny;
    /**
     * Can be null; nothing here requires a subnet to be set.
     */
    private Subnet subnet;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A document without this field reads as false, so it counts as an allowed subnet.
     */
    public boolean isDeny() {
        return deny;
    }

    public void setDeny(boolean deny) {
        this.deny = deny;
    }

    public Subnet getSubnet() {
        return subnet;
    }

    public void setSubnet(Subnet subnet) {
        this.subnet = subnet;
    }
}
