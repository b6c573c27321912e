package com.elranex.eap.domain.eapsetting;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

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

    // The copy gets its own rule list, so a rule added to or removed from one AP's copy does not
    // show up in the other copies or in this object.
    @Override
    public Object clone() {
        MacFilterConfig clone = (MacFilterConfig) super.clone();
        if (rule != null) {
            clone.setRule(new ArrayList<>(rule));
        }
        return clone;
    }
}
