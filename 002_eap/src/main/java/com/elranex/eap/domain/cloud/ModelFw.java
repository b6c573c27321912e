package com.elranex.eap.domain.cloud;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * MongoDB document describing firmware for one device model version.
 */
@Document
public class ModelFw {

    @Id
    private String id;

    private int category;

    /**
     * A unique index means at most one document can exist per modelModelVersion. The dropDups flag
     * asks the index build to discard existing duplicates.
     */
    @Indexed(unique = true, dropDups = true)
    private String modelModelVersion;
    private String encryptedHwId;
    private String encryptedOemId;
    private String locale;
    private String lastFwVer;
    private String fwUrl;
    private String fwTitle;
    private String fwReleaseLog;
    private int fwType;

    private String fwMD5;

    /**
     * Stored as a plain long. Zero is the value until it is set.
     */
    private long manualCheckTime;

    /**
     * getter method
     * 
     * @see ModelFw#id
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * setter method
     * 
     * @see ModelFw#id
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * getter method
     * 
     * @see ModelFw#category
     * @return the category
     */
    public int getCategory() {
        return category;
    }

    /**
     * setter method
     * 
     * @see ModelFw#category
     * @param category the category to set
     */
    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * getter method
     * 
     * @see ModelFw#modelModelVersion
     * @return the modelModelVersion
     */
    public String getModelModelVersion() {
        return modelModelVersion;
    }

    /**
     * setter method
     * 
     * @see ModelFw#modelModelVersion
     * @param modelModelVersion the modelModelVersion to set
     */
    public void setModelModelVersion(String modelModelVersion) {
        this.modelModelVersion = modelModelVersion;
    }

    /**
     * getter method
     * 
     * @see ModelFw#encryptedHwId
     * @return the encryptedHwId
     */
    public String getEncryptedHwId() {
        return encryptedHwId;
    }

    /**
     * setter method
     * 
     * @see ModelFw#encryptedHwId
     * @param encryptedHwId the encryptedHwId to set
     */
    public void setEncryptedHwId(String encryptedHwId) {
        this.encryptedHwId = encryptedHwId;
    }

    /**
     * getter method
     * 
     * @see ModelFw#encryptedOemId
     * @return the encryptedOemId
     */
    public String getEncryptedOemId() {
        return encryptedOemId;
    }

    /**
     * setter method
     * 
     * @see ModelFw#encryptedOemId
     * @param encryptedOemId the encryptedOemId to set
     */
    public void setEncryptedOemId(String encryptedOemId) {
        this.encryptedOemId = encryptedOemId;
    }

    /**
     * getter method
     * 
     * @see ModelFw#locale
     * @return the locale
     */
    public String getLocale() {
        return locale;
    }

    /**
     * setter method
     * 
     * @see ModelFw#locale
     * @param locale the locale to set
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * getter method
     * 
     * @see ModelFw#lastFwVer
     * @return the lastFwVer
     */
    public String getLastFwVer() {
        return lastFwVer;
    }

    /**
     * setter method
     * 
     * @see ModelFw#lastFwVer
     * @param lastFwVer the lastFwVer to set
     */
    public void setLastFwVer(String lastFwVer) {
        this.lastFwVer = lastFwVer;
    }

    /**
     * getter method
     * 
     * @see ModelFw#fwUrl
     * @return the fwUrl
     */
    public String getFwUrl() {
        return fwUrl;
    }

    /**
     * setter method
     * 
     * @see ModelFw#fwUrl
     * @param fwUrl the fwUrl to set
     */
    public void setFwUrl(String fwUrl) {
        this.fwUrl = fwUrl;
    }

    /**
     * getter method
     * 
     * @see ModelFw#fwTitle
     * @return the fwTitle
     */
    public String getFwTitle() {
        return fwTitle;
    }

    /**
     * setter method
     * 
     * @see ModelFw#fwTitle
     * @param fwTitle the fwTitle to set
     */
    public void setFwTitle(String fwTitle) {
        this.fwTitle = fwTitle;
    }

    /**
     * getter method
     * 
     * @see ModelFw#fwReleaseLog
     * @return the fwReleaseLog
     */
    public String getFwReleaseLog() {
        return fwReleaseLog;
    }

    /**
     * setter method
     * 
     * @see ModelFw#fwReleaseLog
     * @param fwReleaseLog the fwReleaseLog to set
     */
    public void setFwReleaseLog(String fwReleaseLog) {
        this.fwReleaseLog = fwReleaseLog;
    }

    /**
     * getter method
     * 
     * @see ModelFw#fwType
     * @return the fwType
     */
    public int getFwType() {
        return fwType;
    }

    /**
     * setter method
     * 
     * @see ModelFw#fwType
     * @param fwType the fwType to set
     */
    public void setFwType(int fwType) {
        this.fwType = fwType;
    }

    /**
     * getter method
     * 
     * @see ModelFw#manualCheckTime
     * @return the manualCheckTime
     */
    public long getManualCheckTime() {
        return manualCheckTime;
    }

    /**
     * setter method
     * 
     * @see ModelFw#manualCheckTime
     * @param manualCheckTime the manualCheckTime to set
     */
    public void setManualCheckTime(long manualCheckTime) {
        this.manualCheckTime = manualCheckTime;
    }

    /**
     * getter method
     * 
     * @see ModelFw#fwMD5
     * @return the fwMD5
     */
    public String getFwMD5() {
        return fwMD5;
    }

    /**
     * setter method
     * 
     * @see ModelFw#fwMD5
     * @param fwMD5 the fwMD5 to set
     */
    public void setFwMD5(String fwMD5) {
        this.fwMD5 = fwMD5;
    }

    /**
     * Prints only the three identifying fields, not the whole object. For example, values A, B and
     * C give "ModelInfo [modelModelVersion=A, encryptedHwId=B, encryptedOemId=C]". A null value
     * prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ModelInfo [");
        appendMember(sb, "modelModelVersion", modelModelVersion, false);
        appendMember(sb, "encryptedHwId", encryptedHwId, false);
        appendMember(sb, "encryptedOemId", encryptedOemId, true);
        sb.append("]");
        return sb.toString();
    }

    /**
     * The last flag suppresses the trailing ", " separator, so only the final member should pass
     * true.
     */
    private void appendMember(StringBuilder sb, String name, String value, boolean last) {
        sb.append(name);
        sb.append("=");
        sb.append(value);
        if (!last) {
            sb.append(", ");
        }
    }

    /**
     * Maps device kinds to int codes: EAP is 0 and CLOUD_KEY is 1. Persisted ints depend on these
     * numbers, so changing a number would alter how stored values are read.
     */
    public static enum DeviceCategory {
        EAP(0), CLOUD_KEY(1);

        private int category;

        DeviceCategory(int category) {
            this.category = category;
        }

        public int getCategory() {
            return category;
        }
    }

}
