package com.elranex.eap.domain.eapsetting;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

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

    // The copy gets its own list of cloned rules: each AP's copy has its rules' SSID names set to
    // that AP's overrides, which must not reach the other copies or this object.
    @Override
    public Object clone() {
        SchedulerAssocConfig clone = (SchedulerAssocConfig) super.clone();
        if (rule != null) {
            List<SchedulerAssocRule> rules = new ArrayList<>(rule.size());
            for (SchedulerAssocRule r : rule) {
                rules.add((SchedulerAssocRule) r.clone());
            }
            clone.setRule(rules);
        }
        return clone;
    }
}
