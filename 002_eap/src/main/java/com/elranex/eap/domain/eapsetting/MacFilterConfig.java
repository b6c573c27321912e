package com.elranex.eap.domain.eapsetting;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * clone() is the inherited shallow copy, so the clone and the original share one rule list.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MacFilterConfig extends CommonCloneable {
    private List<MacFilterRule> rule;

    public List<MacFilterRule> getRule() {
        return rule;
    }

    public void setRule(List<MacFilterRule> rule) {
        this.rule = rule;
    }
}
