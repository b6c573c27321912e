/*
 * Keeps one free-authentication rule of a site as a mutable MongoDB document that Spring Data maps
 * field by field and Jackson reads from or writes to JSON, skipping unknown properties. It has no
 * logic of its own. Every field is a wrapper type or a String, so a field missing from the stored
 * document or the request stays null. The site field ties the rule to its site.
 */
package com.elranex.eap.domain.globalsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A portal free-authentication policy: traffic matching it passes without portal login.
 * Stored in the "freeAuthenticationPolicy" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "freeAuthenticationPolicy")
public class FreeAuthenticationPolicy {
    /**
     * Annotated as the MongoDB _id; a String id left null on insert is filled by Spring Data with
     * a generated ObjectId in hex form.
     */
    @Id
    private String id;
    private String site;
    private String name;
    private String destinationIpRange;
    private String sourceIpRange;
    private Integer port;
    private String sourceMac;
    private Boolean enable;
    /**
     * A second, integer id kept beside the document id; nothing in this class keeps the two in
     * step.
     */
    private Integer idInt;
    private Integer matchMode;
    private Integer type;
    private String url;
    private Integer stackHeight;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDestinationIpRange() {
        return destinationIpRange;
    }

    public void setDestinationIpRange(String destinationIpRange) {
        this.destinationIpRange = destinationIpRange;
    }

    public String getSourceIpRange() {
        return sourceIpRange;
    }

    public void setSourceIpRange(String sourceIpRange) {
        this.sourceIpRange = sourceIpRange;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getSourceMac() {
        return sourceMac;
    }

    public void setSourceMac(String sourceMac) {
        this.sourceMac = sourceMac;
    }

    /**
     * Both this and getEnable return the same Boolean, so null comes back when enable was never
     * set, and using it directly in an if throws NullPointerException on unboxing.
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

    public Integer getIdInt() {
        return idInt;
    }

    public void setIdInt(Integer idInt) {
        this.idInt = idInt;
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

    public Integer getStackHeight() {
        return stackHeight;
    }

    public void setStackHeight(Integer stackHeight) {
        this.stackHeight = stackHeight;
    }
}
