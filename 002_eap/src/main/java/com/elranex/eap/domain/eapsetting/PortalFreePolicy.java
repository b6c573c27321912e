/*
 * Describes one address-and-port free-authentication policy, mixing boxed and primitive fields:
 * boxed or String fields left null drop out of the JSON, while the two masks are always written.
 * PortalFreePolicyConfig.clone copies only its list, so every clone shares these policy objects,
 * and a field set on one shows through all copies. Unknown JSON properties are ignored when read.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A free-authentication policy by address and port, as sent to the APs.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PortalFreePolicy extends CommonCloneable {
    private Integer type;
    private Integer operation;
    private String dstIp;
    /**
     * Primitive, so a policy read without a mask gets 0 and sends 0; the same holds for srcMask.
     */
    private int dstMask;
    private String srcIp;
    private int srcMask;
    private String oldName;
    private Integer id;
    private String name;
    /**
     * Boxed, so with no port set the field is absent from the output rather than sent as port 0.
     */
    private Integer dstPort;
    private Boolean enable;
    private String srcMac;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getOperation() {
        return operation;
    }

    public void setOperation(Integer operation) {
        this.operation = operation;
    }

    public String getDstIp() {
        return dstIp;
    }

    public void setDstIp(String dstIp) {
        this.dstIp = dstIp;
    }

    public int getDstMask() {
        return dstMask;
    }

    public void setDstMask(int dstMask) {
        this.dstMask = dstMask;
    }

    public String getSrcIp() {
        return srcIp;
    }

    public void setSrcIp(String srcIp) {
        this.srcIp = srcIp;
    }

    public int getSrcMask() {
        return srcMask;
    }

    public void setSrcMask(int srcMask) {
        this.srcMask = srcMask;
    }

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDstPort() {
        return dstPort;
    }

    public void setDstPort(Integer dstPort) {
        this.dstPort = dstPort;
    }

    /**
     * Returns the same Boolean as getEnable, so it can be null; unboxing it into a boolean while
     * unset throws NullPointerException.
     */
    public Boolean isEnable() {
        return enable;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getSrcMac() {
        return srcMac;
    }

    public void setSrcMac(String srcMac) {
        this.srcMac = srcMac;
    }
}
