/*
 * Holds the scheduler rule list; the inherited clone is shallow, so a clone and its source share
 * one list and one set of rule objects.
 */
package com.elranex.eap.domain.eapsetting;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulerConfig extends CommonCloneable {
    private List<SchedulerRule> rule;

    public List<SchedulerRule> getRule() {
        return rule;
    }

    public void setRule(List<SchedulerRule> rule) {
        this.rule = rule;
    }
}
