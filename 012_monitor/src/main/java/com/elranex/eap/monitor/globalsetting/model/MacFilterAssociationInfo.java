/*
 * Holds one MAC filter association: an id, the MAC list number and a filter action flag.
 */
package com.elranex.eap.monitor.globalsetting.model;

import javax.validation.constraints.NotNull;

public class MacFilterAssociationInfo {

    private String id;

    private Integer macListId;

    @NotNull
    private Boolean filterAction = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getMacListId() {
        return macListId;
    }

    public void setMacListId(Integer macListId) {
        this.macListId = macListId;
    }

    public Boolean getFilterAction() {
        return filterAction;
    }

    public void setFilterAction(Boolean filterAction) {
        this.filterAction = filterAction;
    }

    @Override
    public String toString() {
        return "MacFilterAssociationInfo [id=" + id + ", macListId=" + macListId + ", filterAction=" + filterAction
                + "]";
    }

}
