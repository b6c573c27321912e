/*
 * Holds scheduler rules bound to APs; clone() is the inherited shallow copy, so a clone and its
 * source hold the same rule list object.
 */
package com.elranex.eap.domain.eapsetting;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulerAssocAp extends CommonCloneable {
    private List<SchedulerAssocApRule> rule;

    public List<SchedulerAssocApRule> getRule() {
        return rule;
    }

    public void setRule(List<SchedulerAssocApRule> rule) {
        this.rule = rule;
    }
}
