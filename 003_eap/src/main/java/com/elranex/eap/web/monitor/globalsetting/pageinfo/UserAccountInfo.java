/*
 * Carries an old and a new pair of user name and password as four independent Strings. This class
 * does not compare the old pair with any stored values, and it does not check that the new values
 * differ or are non-empty.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

public class UserAccountInfo {

    /**
     * All four values are stored and returned exactly as set, null included.
     */
    private String oldUserName;
    private String oldPassword;
    private String newUserName;
    private String newPassword;

    public String getOldUserName() {
        return oldUserName;
    }

    public void setOldUserName(String oldUserName) {
        this.oldUserName = oldUserName;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewUserName() {
        return newUserName;
    }

    public void setNewUserName(String newUserName) {
        this.newUserName = newUserName;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
