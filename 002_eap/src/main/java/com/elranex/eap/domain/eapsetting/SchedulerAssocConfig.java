package com.elranex.eap.domain.eapsetting;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * clone() is inherited and shallow, so a clone and its original share one rule list and its rules.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulerAssocConfig extends CommonCloneable {
    private List<SchedulerAssocRule> rule;

    public List<SchedulerAssocRule> getRule() {
        return rule;
    }

    public void setRule(List<SchedulerAssocRule> rule) {
        this.rule = rule;
    }
}
