/*
 * Stores a hotspot local user as a MongoDB document in the localUser collection: login name and
 * password, account status, expiry and MAC binding, a user limit, contact details, optional
 * download and upload limits, a data quota and the site it belongs to. Name and telephone pass
 * through Base64AesUtil on the way in and out: the setters store the encrypted form, the getters
 * return the decrypted form, and the getPlain methods hand back the stored form unchanged. The
 * validation annotations take effect only when a Bean Validation validator runs; the setters store
 * any value.
 */
package com.elranex.eap.domain.hotspot;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elranex.eap.util.Base64AesUtil;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "localUser")
public class LocalUser {

    /**
     * Mapped by Spring Data to the document's _id.
     */
    @Id
    private String                id;

    /* Authentication setting */
    @Indexed
    @Length(min = 1, max = 100, message = "Length of UserName is from 1 to 100.")
    private String                userName;

    @Length(min = 1, max = 100, message = "Length of PassWord is from 1 to 100.")
    private String                password;

    private boolean               status;

    private String                expirationTime = "";

    private Integer               macType;

    private String                macAddress     = "";

    /**
     * Starts at 1, the lowest value the range rule accepts.
     */
    @Range(min = 1, max = 2048, message = "Value of Maximum Users is from 1 to 2048.")
    private Integer               maximumUsers   = 1;

    /**
     * Holds the encrypted text written by setName, so this length rule is checked against the
     * encrypted string, not the text the caller passed in. The initial empty string is stored as
     * it is, without passing through encrypt.
     */
    @Length(min = 0, max = 50, message = "Length of Name is from 1 to 50.")
    private String                name           = "";

    /**
     * Stored encrypted by setTelephone, so, as with name, the length rule measures the encrypted
     * string.
     */
    @Length(min = 0, max = 50, message = "Length of Telephone is from 1 to 50.")
    private String                telephone      = "";

    /* bandwidth */
    private boolean               downloadEnable;

    /**
     * A Long, so the limit can be null; a null limit passes the range check, since Bean Validation
     * constraints treat null as valid.
     */
    @Range(min = 0, max = 10240000, message = "Value of limit is from 0 to 10240000")
    private Long                  downloadLimit;

    private boolean               uploadEnable;

    @Range(min = 0, max = 10240000, message = "Value of limit is from 0 to 10240000")
    private Long                  uploadLimit;

    /* data quota */
    private boolean               quotaEnable;

    @Range(min = 0, max = 1048576, message = "Value of limit is from 1 to 1048576")
    private Long                  quotaLimit;

    /**
     * A Boolean that starts true; getQuotaLeft and setQuotaLeft convert to and from the primitive
     * boolean.
     */
    private Boolean                 quotaLeft    = true;

    /**
     * Starts at 0 and changes only through setUsed.
     */
    private Integer               used           = 0;

    /**
     * Indexed like userName, so lookups by site or by user name can use an index.
     */
    @Indexed
    private String                site           = "";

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
        // Decrypts the stored value on every call, so callers get back the text given to setName.
        return Base64AesUtil.decrypt(name);
    }

    public void setName(String name) {
        // Encrypts before storing, so the field and the persisted document carry the encrypted
        // form.
        this.name = Base64AesUtil.encrypt(name);
    }

    public String getTelephone() {
        return Base64AesUtil.decrypt(telephone);
    }

    public void setTelephone(String telephone) {
        this.telephone = Base64AesUtil.encrypt(telephone);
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
        return name;
    }
    /**
     * Same as getPlainName, for the telephone: the stored form, kept out of JSON.
     */
    @JsonIgnore
    public String getPlainTelephone() {
        return telephone;
    }

}
