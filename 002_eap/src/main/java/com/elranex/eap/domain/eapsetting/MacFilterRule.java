/*
 * Carries one MAC filter list entry with mac and oldMac, and listName and oldListName, side by
 * side. MacFilterConfig.clone copies only the list, not the entries, so every clone holds these
 * same rule objects and a field set on one is seen through all of them.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One MAC filter list entry as sent to the APs; operation tells add, edit or delete.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MacFilterRule extends CommonCloneable {
    private Integer operation;
    private String mac;
    /**
     * Sits beside mac, as oldListName sits beside listName; each field left null is dropped from
     * the output, so a message carries only the values that were set.
     */
    private String oldMac;
    private String oldListName;
    private String listName;
    private Integer listId;
    private Integer ruleId;

    public Integer getOperation() {
        return operation;
    }

    public void setOperation(Integer operation) {
        this.operation = operation;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getOldMac() {
        return oldMac;
    }

    public void setOldMac(String oldMac) {
        this.oldMac = oldMac;
    }

    public String getOldListName() {
        return oldListName;
    }

    public void setOldListName(String oldListName) {
        this.oldListName = oldListName;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public Integer getListId() {
        return listId;
    }

    public void setListId(Integer listId) {
        this.listId = listId;
    }

    public Integer getRuleId() {
        return ruleId;
    }

    public void setRuleId(Integer ruleId) {
        this.ruleId = ruleId;
    }
}
