/*
 * Models one access control group of a site, stored in the accessSubnetGroup collection: a group
 * name, a mode string, the subnets it covers, a list of exception subnets and a flag for the
 * system default group. It holds data only; nothing here checks that a subnet is not in both lists
 * or that the mode is known.
 */
package com.elranex.eap.domain.globalsetting;

import java.util.List;

import com.elranex.eap.domain.globalsetting.bean.Subnet;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An access control rule of a site: the subnets it blocks or allows, and their exceptions.
 * Stored in the "accessSubnetGroup" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "accessSubnetGroup")
public class AccessSubnetGroup {
    @Id
    private String id;
    private String groupName;
    /**
     * mode is a free string; which values it may take is not fixed here.
     */
    private String mode;
    /**
     * Both lists stay null until set, since neither constructor creates them, so code iterating
     * them must handle null.
     */
    private List<Subnet> subnets;
    private List<Subnet> exceptSubnets;
    private String site;
    /**
     * false unless passed true through the three-argument constructor or setSystemDefault.
     */
    private boolean systemDefault;

    public AccessSubnetGroup() {
    }

    /**
     * Sets only name, mode and the default flag; id, site and both subnet lists stay null until
     * set separately or, for the id, until the first save.
     */
    public AccessSubnetGroup(String groupName, String mode, boolean systemDefault) {
        this.groupName = groupName;
        this.mode = mode;
        this.systemDefault = systemDefault;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public List<Subnet> getSubnets() {
        return subnets;
    }

    public void setSubnets(List<Subnet> subnets) {
        this.subnets = subnets;
    }

    public List<Subnet> getExceptSubnets() {
        return exceptSubnets;
    }

    public void setExceptSubnets(List<Subnet> exceptSubnets) {
        this.exceptSubnets = exceptSubnets;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public boolean isSystemDefault() {
        return systemDefault;
    }

    public void setSystemDefault(boolean systemDefault) {
        this.systemDefault = systemDefault;
    }
}
