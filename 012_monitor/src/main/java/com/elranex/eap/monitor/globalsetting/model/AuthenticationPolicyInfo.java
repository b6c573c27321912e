/*
 * Carries one authentication policy entry: its id, position index, name, enable flag, source and
 * destination address data, source MAC, port, match mode, type and URL. Every field is boxed or a
 * String, so any of them can be null, which lets a caller tell a value that was never set from a
 * zero or false. Getters and setters read and write the fields directly, with no checks on ranges
 * or formats.
 */
package com.elranex.eap.monitor.globalsetting.model;

public class AuthenticationPolicyInfo {

    private String id;

    private Integer index;

    private String name;

    /**
     * Source addresses appear in two forms: a single sourceIpRange string, and a separate sourceIp
     * with an integer sourceRange. Nothing here derives one form from the other, so each must be
     * set on its own.
     */
    private String sourceIpRange;

    private String sourceIp;

    private Integer sourceRange;

    /**
     * Destination addresses follow the same split as the source ones, with no conversion between
     * the two forms.
     */
    private String destinationIpRange;

    private String destinationIp;

    private Integer destinationRange;

    private String sourceMac;

    private Integer port;

    private Boolean enable;
    
    private Integer matchMode;
    
    private Integer type;
    
    private String url;
    
    
    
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

    /**
     * Lists every field except matchMode, type and url, so those three never appear in output
     * built from this string.
     */
    @Override
    public String toString() {
        return "AuthenticationPolicyInfo [id=" + id + ", index=" + index + ", name=" + name + ", sourceIpRange="
                + sourceIpRange + ", sourceIp=" + sourceIp + ", sourceRange=" + sourceRange + ", destinationIpRange="
                + destinationIpRange + ", destinationIp=" + destinationIp + ", destinationRange=" + destinationRange
                + ", sourceMac=" + sourceMac + ", port=" + port + ", enable=" + enable + "]";
    }

	public Integer getMatchMode() {
		return matchMode;
	}

	public void setMatchMode(Integer matchMode) {
		this.matchMode = matchMode;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
}
