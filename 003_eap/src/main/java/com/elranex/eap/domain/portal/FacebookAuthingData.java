/*
 * Mutable record that Spring Data MongoDB maps to a document of the facebookAuthingData
 * collection, and that Jackson can also bind from JSON while skipping unknown keys. Each field has
 * a plain getter and setter with no checks, so every value, null included, is kept exactly as
 * given.
 */
package com.elranex.eap.domain.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A Facebook portal login in progress: the client, its AP and SSID, and the check result.
 * Stored in the "facebookAuthingData" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "facebookAuthingData")
public class FacebookAuthingData {
    private String ap;
    private String ssid;
    /**
     * t and rid are boxed and stay null when absent, while firstVerify, expiredTime and valid are
     * primitives that default to false or 0 on a new instance or on a stored document lacking
     * them.
     */
    private Long t;
    private String clientMac;
    private Integer rid;
    private String rawUrl;
    private String clientId;
    private boolean firstVerify;
    /**
     * A record saved without an expiredTime holds 0 here, not null.
     */
    private long expiredTime;
    private String portalId;
    private String token;
    private String site;
    /**
     * valid is false on a new instance until setValid(true) is called.
     */
    private boolean valid;
    private String cookieData;
    @Id
    private String id;
    /**
     * redirectMac is an independent field; nothing here ties it to clientMac or ap.
     */
    private String redirectMac;

    public String getAp() {
        return ap;
    }

    public void setAp(String ap) {
        this.ap = ap;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Long getT() {
        return t;
    }

    public void setT(Long t) {
        this.t = t;
    }

    public String getClientMac() {
        return clientMac;
    }

    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
    }

    public Integer getRid() {
        return rid;
    }

    public void setRid(Integer rid) {
        this.rid = rid;
    }

    public String getRawUrl() {
        return rawUrl;
    }

    public void setRawUrl(String rawUrl) {
        this.rawUrl = rawUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public boolean isFirstVerify() {
        return firstVerify;
    }

    public void setFirstVerify(boolean firstVerify) {
        this.firstVerify = firstVerify;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getPortalId() {
        return portalId;
    }

    public void setPortalId(String portalId) {
        this.portalId = portalId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getCookieData() {
        return cookieData;
    }

    public void setCookieData(String cookieData) {
        this.cookieData = cookieData;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRedirectMac() {
        return redirectMac;
    }

    public void setRedirectMac(String redirectMac) {
        this.redirectMac = redirectMac;
    }

    /**
     * previewSite and error are declared after the accessors but are mapped and serialized like
     * every other field.
     */
    private String previewSite;
    /**
     * error is a boxed Integer, so an unset error stays null and can be told apart from an
     * explicit 0.
     */
    private Integer error;

    public String getPreviewSite() {
        return previewSite;
    }

    public void setPreviewSite(String previewSite) {
        this.previewSite = previewSite;
    }

    public Integer getError() {
        return error;
    }

    public void setError(Integer error) {
        this.error = error;
    }
}
