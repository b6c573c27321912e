package com.elranex.eap.web.user.pageinfo;

/**
 * The setup wizard form: first user, one SSID for both bands, and which APs to adopt
 * (type "all", "include" or "exclude" with aplist, a comma-separated MAC list).
 */
public class WizardEntry {

    private String userName;
    private String password;
    private String email;
    /**
     * One SSID name and password used for both bands.
     */
    private String ssidName;
    private String ssidPassword;
    /**
     * Expected to be all, include or exclude; this class does not check the value.
     */
    private String type;
    /**
     * Comma-separated MAC list read together with type; stored exactly as given.
     */
    private String aplist;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSsidName() {
        return ssidName;
    }

    public void setSsidName(String ssidName) {
        this.ssidName = ssidName;
    }

    public String getSsidPassword() {
        return ssidPassword;
    }

    public void setSsidPassword(String ssidPassword) {
        this.ssidPassword = ssidPassword;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAplist() {
        return aplist;
    }

    public void setAplist(String aplist) {
        this.aplist = aplist;
    }
}
