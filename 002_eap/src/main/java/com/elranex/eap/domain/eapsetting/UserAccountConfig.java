/*
 * Carries the current and new username and password for an AP account. The shallow clone copies
 * four String references, and any field left null is omitted from the JSON.
 */
package com.elranex.eap.domain.eapsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAccountConfig extends CommonCloneable {
    private String newUsername;
    private String curUsername;
    private String curPassword;

    public String getNewUsername() {
        return newUsername;
    }

    public void setNewUsername(String newUsername) {
        this.newUsername = newUsername;
    }

    public String getCurUsername() {
        return curUsername;
    }

    public void setCurUsername(String curUsername) {
        this.curUsername = curUsername;
    }

    public String getCurPassword() {
        return curPassword;
    }

    public void setCurPassword(String curPassword) {
        this.curPassword = curPassword;
    }

    /**
     * Completes the four strings; a message with only the new values set carries neither current
     * field.
     */
    private String newPassword;

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
