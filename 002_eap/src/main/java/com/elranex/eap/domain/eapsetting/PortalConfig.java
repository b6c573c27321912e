/*
 * Carries a flat set of portal and authentication settings that Jackson reads from and writes to
 * JSON: a list of SSID strings, credentials, a RADIUS server address, port and secret, a timeout,
 * day, hour and minute fields, redirect options and external server addresses. Known keys bind
 * through matching @JsonProperty names on each field and its accessors. Any other key is captured
 * by setAdditionalProperty into a map and re-emitted at the top level by getAdditionalProperties.
 * Null fields are omitted on output, and equals, hashCode and toString work by reflection over all
 * instance fields, the SSID list and extra-properties map included.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * {
 * "ssidList": [
 * "TP-LINK_Portal"
 * ],
 * "authType": 2,
 * "userName": "user",
 * "password": "<password>",
 * "radiusServer": "192.168.2.1",
 * "radiusPort": 1812,
 * "radiusPassword": "<secret>",
 * "authTimeout": 60,
 * "portalDay": 1,
 * "portalHour": 0,
 * "portalMin": 0,
 * "redirect": "true",
 * "redirectUrl": "www.google.com",
 * "authServerType": 0,
 * "extAuthServer": "123",
 * "portalTitle": "Welcom",
 * "portalUseTerm": "wfe",
 * "portalAccept": "false",
 * "externalPortalServer" : "http://192.168.1.247"
 * }
 */
@JsonPropertyOrder({
        "authType",
        "userName",
        "password",
        "radiusServer",
        "radiusPort",
        "radiusPassword",
        "authTimeout",
        "portalDay",
        "portalHour",
        "portalMin",
        "redirect",
        "redirectUrl",
        "authServerType",
        "extAuthServer",
        "portalTitle",
        "portalUseTerm",
        "portalAccept",
        "externalPortalServer"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PortalConfig {

    // As in the sample, authType and authServerType are plain Integers; this class gives their
    // values no meaning and checks none of them.
    @JsonProperty("authType")
    private Integer authType;

    @JsonProperty("userName")
    private String userName;

    @JsonProperty("password")
    private String password;

    @JsonProperty("radiusServer")
    private String radiusServer;

    // The sample shows 1812; any Integer is kept unchanged, with no port-range check here.
    @JsonProperty("radiusPort")
    private Integer radiusPort;

    @JsonProperty("radiusPassword")
    private String radiusPassword;

    @JsonProperty("authTimeout")
    private Integer authTimeout;

    // portalDay, portalHour and portalMin are three separate integers; nothing here combines them
    // into one duration or bounds them, so day 0, hour 25, minute 90 is stored as given.
    @JsonProperty("portalDay")
    private Integer portalDay;

    @JsonProperty("portalHour")
    private Integer portalHour;

    @JsonProperty("portalMin")
    private Integer portalMin;

    // Not listed in @JsonPropertyOrder, so when set it is written after all the ordered keys, as
    // is ssidList.
    @JsonProperty("httpsRedirectEnable")
    private Boolean httpsRedirectEnable;

    // Declared Boolean although the sample gives the string "true"; Jackson's default scalar
    // coercion turns the text "true" or "false" into the Boolean, and the same applies to
    // portalAccept.
    @JsonProperty("redirect")
    private Boolean redirect;

    @JsonProperty("redirectUrl")
    private String redirectUrl;

    @JsonProperty("authServerType")
    private Integer authServerType;

    @JsonProperty("extAuthServer")
    private String extAuthServer;

    @JsonProperty("portalTitle")
    private String portalTitle;

    @JsonProperty("portalUseTerm")
    private String portalUseTerm;

    @JsonProperty("portalAccept")
    private Boolean portalAccept;

    @JsonProperty("externalPortalServer")
    private String externalPortalServer;

    // Null, an empty list and a list with repeated SSIDs are all kept as given; under NON_NULL
    // only null is dropped on output, while an empty list is still written as [].
    @JsonProperty("ssidList")
    private List<String> ssidList;

    @JsonProperty("ssidList")
    public List<String> getSsidList() {
        return ssidList;
    }

    @JsonProperty("ssidList")
    public void setSsidList(List<String> ssidList) {
        // Keeps the caller's list object itself, so later changes to that list show through
        // getSsidList and in the next serialized output.
        this.ssidList = ssidList;
    }

    // Declared after the ssidList accessors but initialized like any field before the constructor
    // body runs; @JsonIgnore stops it being written as a nested "additionalProperties" key, and
    // its entries appear individually through the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("authType")
    public Integer getAuthType() {
        return authType;
    }

    @JsonProperty("authType")
    public void setAuthType(Integer authType) {
        this.authType = authType;
    }

    @JsonProperty("userName")
    public String getUserName() {
        return userName;
    }

    @JsonProperty("userName")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    @JsonProperty("password")
    public void setPassword(String password) {
        this.password = password;
    }

    @JsonProperty("radiusServer")
    public String getRadiusServer() {
        return radiusServer;
    }

    @JsonProperty("radiusServer")
    public void setRadiusServer(String radiusServer) {
        this.radiusServer = radiusServer;
    }

    @JsonProperty("radiusPort")
    public Integer getRadiusPort() {
        return radiusPort;
    }

    @JsonProperty("radiusPort")
    public void setRadiusPort(Integer radiusPort) {
        this.radiusPort = radiusPort;
    }

    @JsonProperty("radiusPassword")
    public String getRadiusPassword() {
        return radiusPassword;
    }

    @JsonProperty("radiusPassword")
    public void setRadiusPassword(String radiusPassword) {
        this.radiusPassword = radiusPassword;
    }

    @JsonProperty("authTimeout")
    public Integer getAuthTimeout() {
        return authTimeout;
    }

    @JsonProperty("authTimeout")
    public void setAuthTimeout(Integer authTimeout) {
        // Any Integer is stored, including 0 or a negative value; the sample uses 60.
        this.authTimeout = authTimeout;
    }

    @JsonProperty("portalDay")
    public Integer getPortalDay() {
        return portalDay;
    }

    @JsonProperty("portalDay")
    public void setPortalDay(Integer portalDay) {
        this.portalDay = portalDay;
    }

    @JsonProperty("portalHour")
    public Integer getPortalHour() {
        return portalHour;
    }

    @JsonProperty("portalHour")
    public void setPortalHour(Integer portalHour) {
        this.portalHour = portalHour;
    }

    @JsonProperty("portalMin")
    public Integer getPortalMin() {
        return portalMin;
    }

    @JsonProperty("portalMin")
    public void setPortalMin(Integer portalMin) {
        this.portalMin = portalMin;
    }

    @JsonProperty("httpsRedirectEnable")
    public Boolean getHttpsRedirectEnable() {
        return httpsRedirectEnable;
    }

    @JsonProperty("httpsRedirectEnable")
    public void setHttpsRedirectEnable(Boolean httpsRedirectEnable) {
        this.httpsRedirectEnable = httpsRedirectEnable;
    }

    @JsonProperty("redirect")
    public Boolean getRedirect() {
        return redirect;
    }

    @JsonProperty("redirect")
    public void setRedirect(Boolean redirect) {
        this.redirect = redirect;
    }

    @JsonProperty("redirectUrl")
    public String getRedirectUrl() {
        return redirectUrl;
    }

    @JsonProperty("redirectUrl")
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @JsonProperty("authServerType")
    public Integer getAuthServerType() {
        return authServerType;
    }

    @JsonProperty("authServerType")
    public void setAuthServerType(Integer authServerType) {
        this.authServerType = authServerType;
    }

    @JsonProperty("extAuthServer")
    public String getExtAuthServer() {
        return extAuthServer;
    }

    @JsonProperty("extAuthServer")
    public void setExtAuthServer(String extAuthServer) {
        this.extAuthServer = extAuthServer;
    }

    @JsonProperty("portalTitle")
    public String getPortalTitle() {
        return portalTitle;
    }

    @JsonProperty("portalTitle")
    public void setPortalTitle(String portalTitle) {
        this.portalTitle = portalTitle;
    }

    @JsonProperty("portalUseTerm")
    public String getPortalUseTerm() {
        return portalUseTerm;
    }

    @JsonProperty("portalUseTerm")
    public void setPortalUseTerm(String portalUseTerm) {
        this.portalUseTerm = portalUseTerm;
    }

    @JsonProperty("portalAccept")
    public Boolean getPortalAccept() {
        return portalAccept;
    }

    @JsonProperty("portalAccept")
    public void setPortalAccept(Boolean portalAccept) {
        this.portalAccept = portalAccept;
    }

    @JsonProperty("externalPortalServer")
    public String getExternalPortalServer() {
        return externalPortalServer;
    }

    @JsonProperty("externalPortalServer")
    public void setExternalPortalServer(String externalPortalServer) {
        this.externalPortalServer = externalPortalServer;
    }

    @Override
    public String toString() {
        // Reflection covers every non-static instance field, so the output grows with each field
        // added to the class without touching this method.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Uses the same field set as equals so equal configs hash alike; mutating a field while
        // the object sits in a hashed collection leaves it under its old hash.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Field-by-field comparison that includes the SSID list contents and the extra-properties
        // map; two configs that differ only in one unknown key are unequal, and null gives false.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the backing map directly, so entries a caller puts in it are serialized as
        // top-level keys alongside the declared properties.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Invoked by Jackson for each key with no declared property; a key seen twice keeps only
        // its last value because put replaces the earlier entry.
        this.additionalProperties.put(name, value);
    }

}
