package com.elranex.eap.domain.eapsetting;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The inherited clone() copies only the list reference, so a clone shares its rule list with the
 * original.
 */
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
}
