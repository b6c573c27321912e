/*
 * Carries meshChainNum for JSON binding. It is a primitive int, so a missing key reads as 0 and
 * the value is always written.
 */
package com.elranex.eap.domain.eapstats;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DevCap {
    private int meshChainNum;

    public int getMeshChainNum() {
        return meshChainNum;
    }

    public void setMeshChainNum(int meshChainNum) {
        this.meshChainNum = meshChainNum;
    }
}
