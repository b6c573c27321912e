/*
 * Holds one hotspot local user as a MongoDB document in the localUser collection: login name and
 * password, an enable status, expiration text, a MAC type and address, a maximum-users count,
 * contact name and telephone, download, upload and quota limits each paired with an enable flag,
 * quota-left and used counters, and a site. The validation annotations bound lengths and ranges,
 * but they take effect only when a Bean Validation validator checks the object. Each setter stores
 * its value unchanged except setMacAddress, which upper-cases it.
 */
package com.elranex.eap.domain.hotspot;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="localUser")
public class LocalUser {


    /**
     * Spring Data maps this to the MongoDB _id field, and a null value on a new object lets the
     * store generate one on insert.
     */
    @Id
    private String id;
    /**
     * The index is not unique, so two documents may share a user name unless calling code checks
     * first.
     */
    @Indexed
    @Length(min = 1,max=100,message = "Length of UserName is from 1 to 100.")
    private String userName;
    /**
     * An empty string fails this check, but a null password passes because Bean Validation treats
     * null as valid.
     */
    @Length(min = 1,max=100,message = "Length of PassWord is from 1 to 100.")
    private String password;
    private boolean status;
    private String expirationTime = "";
    private Integer macType;
    private String macAddress = "";
    /**
     * Defaults to 1, the lowest value the 1 to 2048 range accepts.
     */
    @Range(min = 1L,max= 2048L,	message="Value of Maximum Users is from 1 to 2048.")
    private Integer maximumUsers = 1;
    /**
     * With min 0, the empty-string default passes validation.
     */
    @Length(min =0,max=50,message = "Length of Name is from 1 to 50.")
    private String name = "";
    @Length(min = 0,max=50,message = "Length of Telephone is from 1 to 50.")
    private String telephone = "";
    private boolean downloadEnable;
    /**
     * The bounds are 0 and 1024*100 = 102400, and a null limit is not checked.
     */
    @Range(min = 0L,max= 1024L*100,	message="Value of limit is from 1 to 102400")
    private Long downloadLimit;
    private boolean uploadEnable;
    @Range(min = 0L,max= 1024L*100,	message="Value of limit is from 1 to 102400")
    private Long uploadLimit;
    private boolean quotaEnable;
    /**
     * The upper bound is 1024*1024 = 1048576, computed in long arithmetic because of the L suffix.
     */
    @Range(min = 0L,max= 1024*1024L,	message="Value of limit is from 1 to 1048576")
    private Long quotaLimit;
    /**
     * This is a boxed Boolean defaulting to true, and getQuotaLeft unboxes it, so a null stored
     * here would throw NullPointerException on read.
     */
    private Boolean quotaLeft = true;
    private Integer used = 0;
    /**
     * Indexed like userName, so queries that filter by site can use the index.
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

    /**
     * Upper-cases before storing, so "a1:b2" becomes "A1:B2" and stored addresses compare as exact
     * strings; a null argument throws NullPointerException.
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress.toUpperCase();
    }

    public Integer getMaximumUsers() {
        return maximumUsers;
    }

    public void setMaximumUsers(Integer maximumUsers) {
        this.maximumUsers = maximumUsers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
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

}
