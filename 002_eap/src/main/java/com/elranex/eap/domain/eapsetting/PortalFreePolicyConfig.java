package com.elranex.eap.domain.eapsetting;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PortalFreePolicyConfig extends CommonCloneable {
    private List<URLPortalFreePolicy> urlPortalFreePolicy;
    private List<PortalFreePolicy> portalFreePolicy;

    public List<URLPortalFreePolicy> getURLPortalFreePolicy() {
        return urlPortalFreePolicy;
    }

    public void setURLPortalFreePolicy(List<URLPortalFreePolicy> urlPortalFreePolicy) {
        this.urlPortalFreePolicy = urlPortalFreePolicy;
    }

    public List<PortalFreePolicy> getPortalFreePolicy() {
        return portalFreePolicy;
    }

    public void setPortalFreePolicy(List<PortalFreePolicy> portalFreePolicy) {
        this.portalFreePolicy = portalFreePolicy;
    }

    // The copy gets its own policy lists, so a policy added to or removed from one AP's copy does
    // not show up in the other copies or in this object.
    @Override
    public Object clone() {
        PortalFreePolicyConfig clone = (PortalFreePolicyConfig) super.clone();
        if (urlPortalFreePolicy != null) {
            clone.setURLPortalFreePolicy(new ArrayList<>(urlPortalFreePolicy));
        }
        if (portalFreePolicy != null) {
            clone.setPortalFreePolicy(new ArrayList<>(portalFreePolicy));
        }
        return clone;
    }
}
