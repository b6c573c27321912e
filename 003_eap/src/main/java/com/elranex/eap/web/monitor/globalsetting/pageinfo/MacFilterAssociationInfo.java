/*
 * Links an id to a MAC list, referenced by its Integer id, together with a filterAction flag; the
 * accessors store and return values unchanged.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

import javax.validation.constraints.NotNull;

public class MacFilterAssociationInfo {
    private String id;
    private Integer macListId;
    /**
     * filterAction starts as false, so a new instance passes the NotNull check; it fails only
     * after setFilterAction(null) is called.
     */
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
