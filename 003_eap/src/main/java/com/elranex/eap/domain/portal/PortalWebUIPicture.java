package com.elranex.eap.domain.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A picture uploaded for the portal page, stored in GridFS under fileId; temporary pictures
 * expire at expiredTime.
 * Stored in the "portalWebUIPicture" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "portalWebUIPicture")
public class PortalWebUIPicture {
    /**
     * The GridFS file id, a value separate from this record's own id.
     */
    private String fileId;
    /**
     * A temp flag of false, the default, marks a picture that is kept.
     */
    private boolean temp;
    @Id
    private String id;
    /**
     * A long that holds 0 when never set.
     */
    private long expiredTime;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }
}
