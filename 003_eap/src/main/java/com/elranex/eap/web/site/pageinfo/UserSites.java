package com.elranex.eap.web.site.pageinfo;

import java.util.List;

/**
 * A user name and the sites that user is given privileges on.
 */
public class UserSites {

    private String userName;
    /**
     * Stored as given, not copied, so later changes to the caller's list show through
     * getSelectSites.
     */
    private List<String> selectSites;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public List<String> getSelectSites() {
        return selectSites;
    }

    public void setSelectSites(List<String> selectSites) {
        this.selectSites = selectSites;
    }
}
