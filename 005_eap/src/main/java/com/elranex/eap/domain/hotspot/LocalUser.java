/*
 * Holds one hotspot local-user account as a Spring Data MongoDB document in the localUser
 * collection. The account carries login credentials, an expiration time, a MAC binding, a cap on
 * users, per-direction rate limits and a quota. Accessors are plain except for name and telephone.
 * setName and setTelephone pass their value through ReversibleStringCipher.encrypt before storing
 * it, and the matching getters return ReversibleStringCipher.decrypt of the stored field, so the
 * field holds the encrypted form. getPlainName and getPlainTelephone expose that stored form and
 * are kept out of Jackson JSON output.
 */
package com.elranex.eap.domain.hotspot;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elranex.eap.util.ReversibleStringCipher;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "localUser")
public class LocalUser {

    /**
     * Spring Data maps this field to the document's _id.
     */
    @Id
    private String id;

    /**
     * Indexed so that lookups by userName can use a MongoDB index.
     */
    @Indexed
    private String userName;
    private String password;

    private boolean status;

    private String expirationTime = "";

    private Integer macType;
    private String macAddress = "";

    /**
     * Starts at 1 for a new object, but the setter accepts any Integer, including null.
     */
    private Integer maximumUsers = 1;

    private String name = "";
    private String telephone = "";

    private boolean downloadEnable;
    private Long downloadLimit;

    private boolean uploadEnable;
    private Long uploadLimit;

    private boolean quotaEnable;
    private Long quotaLimit;
    /**
     * Boxed, with a default of true; getQuotaLeft unboxes it to a primitive boolean.
     */
    private Boolean quotaLeft = true;

    private Integer used = 0;

    /**
     * Indexed so that users can be queried by site through a MongoDB index.
     */
    @Indexed
    private String site = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

    public Integer getMacType() {
        return macType;
    }

    public void setMacType(Integer macType) {
        this.macType = macType;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Integer getMaximumUsers() {
        return maximumUsers;
    }

    public void setMaximumUsers(Integer maximumUsers) {
        this.maximumUsers = maximumUsers;
    }

    public String getName() {
        return ReversibleStringCipher.decrypt(name);
    }

    /**
     * Stores the encrypted value rather than the argument; getName reads it back and decrypts it.
     */
    public void setName(String name) {
        this.name = ReversibleStringCipher.encrypt(name);
    }

    public String getTelephone() {
        return ReversibleStringCipher.decrypt(telephone);
    }

    public void setTelephone(String telephone) {
        this.telephone = ReversibleStringCipher.encrypt(telephone);
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getDownloadEnable() {
        return downloadEnable;
    }

    public void setDownloadEnable(boolean downloadEnable) {
        this.downloadEnable = downloadEnable;
    }

    public Long getDownloadLimit() {
        return downloadLimit;
    }

    public void setDownloadLimit(Long downloadLimit) {
        this.downloadLimit = downloadLimit;
    }

    public boolean getUploadEnable() {
        return uploadEnable;
    }

    public void setUploadEnable(boolean uploadEnable) {
        this.uploadEnable = uploadEnable;
    }

    public Long getUploadLimit() {
        return uploadLimit;
    }

    public void setUploadLimit(Long uploadLimit) {
        this.uploadLimit = uploadLimit;
    }

    public boolean getQuotaEnable() {
        return quotaEnable;
    }

    public void setQuotaEnable(boolean quotaEnable) {
        this.quotaEnable = quotaEnable;
    }

    public Long getQuotaLimit() {
        return quotaLimit;
    }

    public void setQuotaLimit(Long quotaLimit) {
        this.quotaLimit = quotaLimit;
    }

    public boolean getQuotaLeft() {
        return quotaLeft;
    }

    public void setQuotaLeft(boolean quotaLeft) {
        this.quotaLeft = quotaLeft;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public Integer getUsed() {
        return used;
    }

    public void setUsed(Integer used) {
        this.used = used;
    }

    @JsonIgnore
    public String getPlainName() {
        return this.name;
    }

    /**
     * Works like getPlainName for telephone: it returns the stored, encrypted form without
     * decryption, and Jackson ignores it.
     */
    @JsonIgnore
    public String getPlainTelephone() {
        return this.telephone;
    }
}
