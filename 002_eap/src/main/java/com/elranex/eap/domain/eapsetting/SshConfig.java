/*
 * SSH settings for an AP: layer-3 access flag, server port and enable value. All three are
 * nullable, so only those set reach the JSON, and the shallow clone suffices because each is
 * immutable.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SshConfig extends CommonCloneable {
    private Boolean layer3Access;
    /**
     * Boxed, so a message can omit the port and change only the other settings.
     */
    private Integer sshserverPort;
    private String sshenable;

    public Boolean getLayer3Access() {
        return layer3Access;
    }

    public void setLayer3Access(Boolean layer3Access) {
        this.layer3Access = layer3Access;
    }

    public Integer getSshserverPort() {
        return sshserverPort;
    }

    public void setSshserverPort(Integer sshserverPort) {
        this.sshserverPort = sshserverPort;
    }

    public String getSshenable() {
        return sshenable;
    }

    public void setSshenable(String sshenable) {
        this.sshenable = sshenable;
    }
}
