package com.elranex.eap.domain.eapsetting;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MacFilterAssocConfig extends CommonCloneable {
    private List<MacFilterAssocRule> rule;

    public List<MacFilterAssocRule> getRule() {
        return rule;
    }

    public void setRule(List<MacFilterAssocRule> rule) {
        this.rule = rule;
    }

    // The copy gets its own list of cloned rules: each AP's copy has its rules' SSID names set to
    // that AP's overrides, which must not reach the other copies or this object.
    @Override
    public Object clone() {
        MacFilterAssocConfig clone = (MacFilterAssocConfig) super.clone();
        if (rule != null) {
            List<MacFilterAssocRule> rules = new ArrayList<>(rule.size());
            for (MacFilterAssocRule r : rule) {
                rules.add((MacFilterAssocRule) r.clone());
            }
            clone.setRule(rules);
        }
        return clone;
    }
}
