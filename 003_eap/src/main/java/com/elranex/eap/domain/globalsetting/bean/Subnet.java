/*
 * A plain bean that keeps an IPv4 network as text plus a numeric prefix.
 */
package com.elranex.eap.domain.globalsetting.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An IPv4 subnet: network address and prefix length.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Subnet {
    private String ipAddr;
    /**
     * A primitive int, 0 after the no-argument constructor; nothing checks that it lies in 0 to 32
     * or that it matches ipAddr.
     */
    private int ipMask;

    public Subnet() {
    }

    public Subnet(String ipAddr, int ipMask) {
        this.ipAddr = ipAddr;
        this.ipMask = ipMask;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public int getIpMask() {
        return ipMask;
    }

    public void setIpMask(int ipMask) {
        this.ipMask = ipMask;
    }
}
