/*
 * Stores one hotspot local user account as a MongoDB document in the localUser collection. It
 * holds login credentials, an optional MAC binding, a maximum user count, download, upload and
 * quota limits, a usage counter and the owning site. userName and site are indexed. The Hibernate
 * Validator constraints apply only when a validator is run on the object, and they accept null, so
 * unset limits pass. id, userName, password, macType and the three limit fields start null, and
 * the other object fields have non-null defaults.
 */
package com.elranex.eap.domain.hotspot;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "localUser")
public class LocalUser {

    /**
     * Mapped by Spring Data to the document's _id field.
     */
    @Id
    private String id;
    @Indexed
    @Length(min = 1, max = 100,message = "Length of UserName is from 1 to 100.")
    private String userName;

    @Length(min = 1, max = 100,message = "Length of PassWord is from 1 to 100.")
    private String password;

    private boolean status;

    private String expirationTime = "";

    private Integer macType;

    private String macAddress = "";

    /**
     * The default of 1 lies inside the 1 to 2048 range, so an instance whose setter is never
     * called still passes validation.
     */
    @Range(min = 1,max = 2048,message="Value of Maximum Users is from 1 to 2048.")
    private Integer maximumUsers = 1;  //default 1

    @Length(min = 0, max = 50,message = "Length of Name is from 1 to 50.")
    private String name = "";

    @Length(min = 0, max = 50,message = "Length of Telephone is from 1 to 50.")
    private String telephone = "";

    private boolean downloadEnable;

    /**
     * The range check does not depend on downloadEnable, so a limit is checked and kept even while
     * the flag is false. The same holds for the upload and quota limits.
     */
    @Range(min = 0,max = 102400,message = "Value of limit is from 1 to 102400")
    private Integer downloadLimit;

    private boolean uploadEnable;

    @Range(min = 0,max = 102400,message = "Value of limit is from 1 to 102400")
    private Integer uploadLimit;

    private boolean quotaEnable;

    @Range(min = 0,max = 1048576,message = "Value of limit is from 1 to 1048576")
    private Integer quotaLimit;

    /**
     * The field is a boxed Boolean, but its accessors use primitive boolean. It starts true and
     * the setter cannot pass null, so the unboxing in getQuotaLeft throws NullPointerException
     * only if the field somehow holds null.
     */
    private Boolean quotaLeft = true;   //default true

    private Integer used = 0;           //default 0

    @Indexed
    private String site = "";   //default ""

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
        // Upper-cases the input, so "aa:bb" is stored as "AA:BB", and a null argument throws
        // NullPointerException. The "" default is set without going through this method.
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

    public Integer getDownloadLimit() {
        return downloadLimit;
    }

    public void setDownloadLimit(Integer downloadLimit) {
        this.downloadLimit = downloadLimit;
    }

    public boolean getUploadEnable() {
        return uploadEnable;
    }

    public void setUploadEnable(boolean uploadEnable) {
        this.uploadEnable = uploadEnable;
    }

    public Integer getUploadLimit() {
        return uploadLimit;
    }

    public void setUploadLimit(Integer uploadLimit) {
        this.uploadLimit = uploadLimit;
    }

    public boolean getQuotaEnable() {
        return quotaEnable;
    }

    public void setQuotaEnable(boolean quotaEnable) {
        this.quotaEnable = quotaEnable;
    }

    public Integer getQuotaLimit() {
        return quotaLimit;
    }

    public void setQuotaLimit(Integer quotaLimit) {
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

    /**
     * Replaces the count outright. Nothing in this class adds to used or compares it with
     * quotaLimit.
     */
    public void setUsed(Integer used) {
        this.used = used;
    }

}
