/*
 * WlanGroup is a MongoDB document in the "wlangroup" collection naming a group under a site, with
 * a default flag and a wlanId link. Its radioId and maxSsids are kept only through deprecated
 * accessors.
 */
package com.elranex.eap.domain.globalsetting;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "wlangroup")
public class WlanGroup {
    @Id
    private String id;
    private String name;
    private Integer radioId;
    private Integer maxSsids;
    private String site;
    private Boolean isDefault;
    private String wlanId;

    @Override
    public String toString() {
        return "WlanGroup{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", radioId=" + radioId +
                ", maxSsids=" + maxSsids +
                ", site='" + site + '\'' +
                ", isDefault=" + isDefault +
                ", wlanId='" + wlanId + '\'' +
                '}';
    }

    public String getWlanId() {
        return wlanId;
    }

    public void setWlanId(String wlanId) {
        this.wlanId = wlanId;
    }

    /**
     * Because the Boolean getter is named getIsDefault, bean tools and Jackson expose the property
     * as "isDefault". The value may be null.
     */
    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * radioId and maxSsids are still stored and printed by toString, but their accessors are
     * deprecated.
     */
    @Deprecated
    public Integer getRadioId() {
        return radioId;
    }

    @Deprecated
    public void setRadioId(Integer radioId) {
        this.radioId = radioId;
    }

    @Deprecated
    public Integer getMaxSsids() {
        return maxSsids;
    }

    @Deprecated
    public void setMaxSsids(Integer maxSsids) {
        this.maxSsids = maxSsids;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }
}
