package com.elranex.eap.domain.globalsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The management VLAN of a site.
 * Stored in the shared "setting" collection, one document per site, told apart from the other
 * setting types by its key field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "setting")
public class ManagementVlanSetting {
    private Boolean managementVlanEnable;
    private Integer managementVlanId;
    /** kept apart from the other types in the setting collection by this key */
    private String key = "managementVlan";
    private String site;
    /**
     * With a null String id, Spring Data MongoDB generates an ObjectId on the first save and
     * stores it as its hex text.
     */
    @Id
    private String id;

    /**
     * Returns the same value as getManagementVlanEnable, null included. Unboxing a null result in
     * a condition throws NullPointerException.
     */
    public Boolean isManagementVlanEnable() {
        return managementVlanEnable;
    }

    public Boolean getManagementVlanEnable() {
        return managementVlanEnable;
    }

    public void setManagementVlanEnable(Boolean managementVlanEnable) {
        this.managementVlanEnable = managementVlanEnable;
    }

    public Integer getManagementVlanId() {
        return managementVlanId;
    }

    public void setManagementVlanId(Integer managementVlanId) {
        this.managementVlanId = managementVlanId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
