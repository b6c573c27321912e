/*
 * One rule binding a MAC filter list to an SSID and band. MacFilterAssocConfig.clone clones each
 * rule, so changing ssid on a copied rule leaves the source rule and every other AP's copy
 * untouched; the inherited shallow clone suffices because all fields are immutable.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MacFilterAssocRule extends CommonCloneable {
    private String listName;
    private String ssid;
    private Integer band;
    /**
     * Primitive, so a rule read without an action gets 0 and always sends an action value.
     */
    private int action;
    private Integer listId;

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Integer getBand() {
        return band;
    }

    public void setBand(Integer band) {
        this.band = band;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public Integer getListId() {
        return listId;
    }

    public void setListId(Integer listId) {
        this.listId = listId;
    }
}
