/*
 * Holds one authentication policy row as a mutable bean: an id and index, a name, source and
 * destination addresses each kept both as one range string and as an address plus Integer range, a
 * source MAC, a port and an enable flag. Every field is a reference type with no initializer, so
 * each reads null until its setter runs. The accessors read and write fields directly with no
 * checks, and toString joins all twelve fields in declaration order.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

public class AuthenticationPolicyInfo {
    private String id;
    private Integer index;
    private String name;
    /**
     * This string and the sourceIp and sourceRange pair are stored side by side, and setting one
     * never updates the others, so a caller that changes one form must keep the other in step
     * itself.
     */
    private String sourceIpRange;
    private String sourceIp;
    private Integer sourceRange;
    /**
     * Same split as the source fields: destinationIpRange is independent of destinationIp and
     * destinationRange.
     */
    private String destinationIpRange;
    private String destinationIp;
    private Integer destinationRange;
    private String sourceMac;
    private Integer port;
    /**
     * Boxed Boolean, so the flag has three states: true, false, and null before setEnable is
     * called.
     */
    private Boolean enable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceIpRange() {
        return sourceIpRange;
    }

    public void setSourceIpRange(String sourceIpRange) {
        this.sourceIpRange = sourceIpRange;
    }


    public String getDestinationIpRange() {
        return destinationIpRange;
    }

    public void setDestinationIpRange(String destinationIpRange) {
        this.destinationIpRange = destinationIpRange;
    }

    public String getSourceMac() {
        return sourceMac;
    }

    public void setSourceMac(String sourceMac) {
        this.sourceMac = sourceMac;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public Integer getSourceRange() {
        return sourceRange;
    }

    public void setSourceRange(Integer sourceRange) {
        this.sourceRange = sourceRange;
    }

    public String getDestinationIp() {
        return destinationIp;
    }

    public void setDestinationIp(String destinationIp) {
        this.destinationIp = destinationIp;
    }

    public Integer getDestinationRange() {
        return destinationRange;
    }

    public void setDestinationRange(Integer destinationRange) {
        this.destinationRange = destinationRange;
    }

    @Override
    public String toString() {
        // Plain concatenation turns each null field into the text null, so a fresh instance prints
        // AuthenticationPolicyInfo [id=null, index=null, name=null, and so on.
        return "AuthenticationPolicyInfo [id=" + id + ", index=" + index + ", name=" + name + ", sourceIpRange="
                + sourceIpRange + ", sourceIp=" + sourceIp + ", sourceRange=" + sourceRange + ", destinationIpRange="
                + destinationIpRange + ", destinationIp=" + destinationIp + ", destinationRange=" + destinationRange
                + ", sourceMac=" + sourceMac + ", port=" + port + ", enable=" + enable + "]";
    }

}
