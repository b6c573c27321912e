/*
 * Holds one access control rule as sent to devices: its target subnets, excepted subnets, a mode
 * string, and the rule's id and names. It extends CommonCloneable and otherwise only stores
 * values.
 */
package com.elranex.eap.domain.globalsetting.bean;

import java.util.List;

import com.elranex.eap.domain.eapsetting.CommonCloneable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The access control rule sent to the APs; operation tells add, edit or delete.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessControlRule extends CommonCloneable {
    /**
     * Both lists are null until set. The setters store the caller's list without copying it, so a
     * caller that later changes a list it passed in changes this rule too.
     */
    private List<Subnet> subnets;
    private List<Subnet> exceptSubnets;
    private String mode;
    /**
     * Primitive int, so an unset operation is 0. Which number means which action is not defined
     * here.
     */
    private int operation;
    private String ruleId;
    /**
     * Stored separately from ruleName, and nothing here keeps the two in step.
     */
    private String oldRuleName;
    private String ruleName;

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

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getOldRuleName() {
        return oldRuleName;
    }

    public void setOldRuleName(String oldRuleName) {
        this.oldRuleName = oldRuleName;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }
}
