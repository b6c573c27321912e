package com.elranex.eap.domain.globalsetting.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A subnet as the web page sends it, written "a.b.c.d/n".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StringSubnet {
    private String ipMask;

    /**
     * Used by Jackson to read the request body. The text is kept exactly as given, not parsed.
     */
    public StringSubnet() {
    }

    /** @param ipMask an address and prefix length written as "a.b.c.d/n" */
    public StringSubnet(String ipMask) {
        this.ipMask = ipMask;
    }

    public String getIpMask() {
        return ipMask;
    }

    public void setIpMask(String ipMask) {
        this.ipMask = ipMask;
    }
}
